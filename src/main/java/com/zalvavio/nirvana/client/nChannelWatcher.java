package com.zalvavio.nirvana.client;

/**
 * An event listener that is also told of the event ranges purged from its channel. Subscribing
 * with one asks the server to replay the channel.
 */
public interface nChannelWatcher extends nEventListener
{
	public void purge(long startEid, long endEid, String selector);
}
