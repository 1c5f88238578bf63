package com.zalvavio.nirvana.client;

/**
 * Thrown when an operation is attempted on a nRealm that cannot be found on the
 * server
 * 
 */
public class nRealmNotFoundException extends nBaseClientException
{
    public nRealmNotFoundException()
    {
        super("Realm could not be found on the server");
    }

    /**
     * The given text follows the colon directly, with no space.
     */
    public nRealmNotFoundException(String msg)
    {
        super("Realm could not be found on the server:" + msg);
    }
}
