package com.zalvavio.nirvana.client;

/**
 * Thrown when an operation is attempted on a nRealm that cannot be reached 
 * 
 */
public class nRealmUnreachableException extends nBaseClientException
{
    public nRealmUnreachableException()
    {
        super("Realm is currently not reachable");
    }

    /**
     * The given text follows the colon directly, with no space.
     */
    public nRealmUnreachableException(String msg)
    {
        super("Realm is currently not reachable:" + msg);
    }
}
