package com.zalvavio.nirvana.client;

/**
 * Receives the errors the realm reports outside of any request.
 */
public interface nAsyncExceptionListener
{
	public void handleException(nBaseClientException ex);
}
