package com.zalvavio.nirvana.client;

/**
 * Thrown when an operation is attempted on an nRealm that is already bound on
 * the server
 * 
 */
public class nRealmAlreadyBoundException extends nBaseClientException
{
    public nRealmAlreadyBoundException()
    {
        super("Realm is already bound on the server");
    }

    /**
     * The given text follows the colon directly, with no space.
     */
    public nRealmAlreadyBoundException(String msg)
    {
        super("Realm is already bound on the server:" + msg);
    }
}
