/*
 * Exception raised when a user is already subscribed to a channel, with an optional caller detail
 * appended.
 */
package com.zalvavio.nirvana.client;

public class nChannelAlreadySubscribedException extends nBaseClientException
{
    public nChannelAlreadySubscribedException()
    {
       super("User is already subscribed to this channel");
    }

    public nChannelAlreadySubscribedException( String message )
    {
       // The caller text follows the colon with no space added.
       super("User is already subscribed to this channel:"+message);
    }
}
