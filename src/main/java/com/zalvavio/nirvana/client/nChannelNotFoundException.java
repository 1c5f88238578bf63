package com.zalvavio.nirvana.client;

/**
 * This exception is thrown if a requested channel cannot be found on the server
 * 
 */
public class nChannelNotFoundException extends nBaseClientException
{
    /**
     * Generate default exception
     */
    public nChannelNotFoundException()
    {
        super("Channel could not be found on the server");
    }

    public nChannelNotFoundException(String msg)
    {
        super("Channel could not be found on the server:"+msg);
    }
}
