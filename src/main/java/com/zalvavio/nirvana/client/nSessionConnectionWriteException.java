package com.zalvavio.nirvana.client;

/**
 * Thrown when the session connection can no longer write to the server
 * 
 */
public class nSessionConnectionWriteException extends nSessionNotConnectedException
{
    public nSessionConnectionWriteException()
    {
        // This goes through the parent's String constructor, so the final message is the
        // not-connected text, a colon, then this text.
        super("The session connection can no longer write to the server. Outbound queue is blocked");
    }

    public nSessionConnectionWriteException(String msg)
    {
        super("The session connection can no longer write to the server. Outbound queue is blocked: " + msg);
    }
}
