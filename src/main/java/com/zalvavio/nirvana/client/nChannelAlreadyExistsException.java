/*
 * Exception raised when a channel already exists on the server, with an optional caller detail
 * appended.
 */
package com.zalvavio.nirvana.client;

public class nChannelAlreadyExistsException extends nBaseClientException
{
    public nChannelAlreadyExistsException()
    {
       super("Channel already exists on the server");
    }

    public nChannelAlreadyExistsException( String message )
    {
       // The caller text follows the colon with no space added.
       super("Channel already exists on the server:"+message);
    }
}
