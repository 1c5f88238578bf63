package com.zalvavio.nirvana.client;

/**
 * Told when a session loses and regains its connection to the realm.
 */
public interface nReconnectHandler
{
	public void disconnected(nSession session);
	public void reconnected(nSession session);

	/**
	 * @return false to stop reconnecting
	 */
	public boolean tryAgain(nSession session);
}
