/*
 * Exception raised when a user is not subscribed to a channel; its message can name the user.
 */
package com.zalvavio.nirvana.client;

public class nUserNotSubscribedException extends nBaseClientException
{    
    public nUserNotSubscribedException()
    {
        super("User is not subscribed to the channel");
    }
    public nUserNotSubscribedException(String userName)
    {
        // The name follows the colon with no space, so "bob" gives "...channel:bob".
        super("User is not subscribed to the channel:" + userName);
    }
}
