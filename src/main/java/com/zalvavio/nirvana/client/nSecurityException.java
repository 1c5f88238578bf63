package com.zalvavio.nirvana.client;

/**
 * Thrown when an authorisation error occurs
 * 
 */
public class nSecurityException extends nBaseClientException
{
    /**
     * The message is passed through unchanged. pop uses this for server security replies.
     */
    public nSecurityException(String msg)
    {
        super(msg);
    }
}
