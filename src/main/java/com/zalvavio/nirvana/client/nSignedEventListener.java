package com.zalvavio.nirvana.client;

/**
 * An event listener that is also told the result of validating each signed event.
 */
public interface nSignedEventListener extends nEventListener
{
	/**
	 * @param validationResult what the nMessageValidator's check returned for the event
	 */
	public void go(nConsumeEvent evt, Object validationResult);

	/**
	 * Called when a signed event fails validation.
	 */
	public void error(nConsumeEvent evt, byte[] signature, Exception cause);
}
