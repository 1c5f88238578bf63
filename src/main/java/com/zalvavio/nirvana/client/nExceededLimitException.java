package com.zalvavio.nirvana.client;

public class nExceededLimitException extends nBaseClientException{
	/**
	 * Constructor for nExceededLimitException
	 */
	public nExceededLimitException(){
		super("The number of events in the transaction has exceeded the set limit");
	}
	
    /**
     * Constructor for nExceededLimitException with additional detail
     * @param name the detail appended to the message
     */
    public nExceededLimitException( String name )
    {
    super( "The number of events in the transaction has exceeded the set limit:" + name );
    }	
}
