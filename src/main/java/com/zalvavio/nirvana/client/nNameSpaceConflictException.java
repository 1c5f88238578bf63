package com.zalvavio.nirvana.client;

/**
 *Thrown when there is a name collision in the channels 
 *namespace
 *
 */

public class nNameSpaceConflictException extends nBaseClientException
{
    /**
     * Constructor for nNameSpaceConflictException
     */
    public nNameSpaceConflictException( )
    {
    super( "There is a confict in the name space and the attempted operation failed" );
    }
    
    /**
     * Constructor for nNameSpaceConflictException with additional detail
     * @param name the detail appended to the message
     */
    public nNameSpaceConflictException( String name )
    {
    super( "There is a confict in the name space and the attempted operation failed:" +  name );
    }

}
