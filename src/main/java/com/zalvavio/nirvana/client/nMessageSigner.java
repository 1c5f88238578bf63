package com.zalvavio.nirvana.client;

/**
 * Signs an event: the event's tag, data and properties are passed to update, then sign returns
 * the signature.
 */
public interface nMessageSigner
{
	public void update(byte[] data) throws Exception;
	public byte[] sign() throws Exception;
}
