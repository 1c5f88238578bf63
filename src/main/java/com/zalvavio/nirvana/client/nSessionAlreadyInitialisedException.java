/*
 * An exception whose two constructors pass nBaseClientException a fixed message; the second
 * appends the caller's text right after a colon, with no space between.
 */
package com.zalvavio.nirvana.client;

/**
 * Thrown when a session has already been initialised
 * 
 */
public class nSessionAlreadyInitialisedException extends nBaseClientException
{
    public nSessionAlreadyInitialisedException()
    {
        super("The session is not currently connected to the server. Unable to perform the request");
    }

    public nSessionAlreadyInitialisedException(String msg)
    {
        super("The session is not currently connected to the server. Unable to perform the request:" + msg);
    }
}
