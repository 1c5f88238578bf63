package com.zalvavio.nirvana.client;

/**
 * A exception that indicates that the session has been paused
 */
public class nSessionPausedException extends nBaseClientException
{

    /**
     * The reader's pop, commit and rollback methods declare this for a connected but paused
     * session.
     */
    public nSessionPausedException()
    {
        super("The session is currently paused. Unable to perform the request");
    }

    public nSessionPausedException(String msg)
    {
        super("The session is currently paused. Unable to perform the request" + msg);
    }
}
