package com.zalvavio.nirvana.client;

/**
 * Thrown when the server fails to respond within the time out value
 * 
 */
public class nRequestTimedOutException extends nBaseClientException
{
    public nRequestTimedOutException()
    {
        super("The server failed to respond within the time out value");
    }

    /**
     * The given text follows the colon directly, with no space.
     */
    public nRequestTimedOutException(String msg)
    {
        super("The server failed to respond within the time out value:" + msg);
    }
}
