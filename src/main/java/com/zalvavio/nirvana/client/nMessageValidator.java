package com.zalvavio.nirvana.client;

/**
 * Validates a signed event: start is given the signature, the event's tag, data and properties
 * are passed to update, then check returns the result or throws when the signature does not
 * match.
 */
public interface nMessageValidator
{
	public void start(byte[] signature);
	public void update(byte[] data) throws Exception;
	public Object check(byte[] signature) throws Exception;
	public void stop();
}
