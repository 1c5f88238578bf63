package com.zalvavio.nirvana.client;

/**
 * Thrown when a name is already bound. This exception is thrown when a name
 * attribute is already attached to the channel
 * 
 */
public class nNameAlreadyBoundException extends nBaseClientException
{
    /**
     * Constructor for nNameAlreadyBoundException 
     */
    public nNameAlreadyBoundException( )
    {
    super( "Name has already been bound on this channel" );
    }
    
    /**
     * Constructor for nNameAlreadyBoundException with the name concerned
     * @param name the name appended to the message
     */
    public nNameAlreadyBoundException( String name )
    {
    super( "Name has already been bound on this channel:" +  name );
    }

}
