/*
 * Callbacks for a new connection on a named channel, and for a removed connection, which is
 * identified only by its session ID.
 */
package com.zalvavio.nirvana.client;

public interface nChannelConnectionListener
{	
	public void newConnection( String channelName, String[] remoteAddress, String sessionID, String kvList, String protocol );
	public void delConnection( String sessionID );
}
