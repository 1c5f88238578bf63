package com.zalvavio.nirvana.client;

/**
 * Thrown when the session is not currently connected to the server
 * 
 */
public class nSessionNotConnectedException extends nBaseClientException
{
    public nSessionNotConnectedException()
    {
        super("The session is not currently connected to the server. Unable to perform the request");
    }

    public nSessionNotConnectedException(String msg)
    {
        super("The session is not currently connected to the server. Unable to perform the request:" + msg);
    }
}
