package com.zalvavio.nirvana.client;

/**
 * Thrown when a name does not exist on the channel. 
 * 
 */
public class nNameDoesNotExistException extends nBaseClientException
{
    /**
     * Constructor for nNameDoesNotExistException 
     */
    public nNameDoesNotExistException( )
    {
    super( "Name does not exist on this channel" );
    }
    
    /**
     * Constructor for nNameDoesNotExistException with the name concerned
     * @param name the name appended to the message
     */
    public nNameDoesNotExistException( String name )
    {
    super( "Name does not exist on this channel : " +  name );
    }

}
