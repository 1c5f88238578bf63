package com.zalvavio.nirvana.client;

/**
 * Receives the events of a channel subscription or of an asynchronous queue reader.
 */
public interface nEventListener
{
	public void go(nConsumeEvent evt);
}
