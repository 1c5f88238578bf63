package com.zalvavio.nirvana.client;

/**
 * Thrown when an operation is attempted on a Realm that is in use by a join or
 * part of a cluster
 * 
 */
public class nRealmInUseException extends nBaseClientException
{
    public nRealmInUseException()
    {
        this("Realm is in use by a join or is part of a cluster, can not be deleted");
    }

    /**
     * Unlike the sibling exceptions, the given text replaces the default message rather than
     * extending it.
     */
    public nRealmInUseException(String msg)
    {
        super(msg);
    }
}
