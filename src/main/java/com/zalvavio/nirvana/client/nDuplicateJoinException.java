package com.zalvavio.nirvana.client;

/**
 * This exception is thrown when a duplicate join is attempted
 * 
 */
public class nDuplicateJoinException extends nBaseClientException
{
    /**
     * Generate default exception
     */
    public nDuplicateJoinException()
    {
        super("Channel is already joined");
    }

    /**
     * Generate exception with a message
     * 
     * @param message exception message
     */
    public nDuplicateJoinException(String message)
    {
        super("Channel is already joined:"+message);
    }
}
