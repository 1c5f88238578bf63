package com.zalvavio.nirvana.client;

/**
 * A nUnexpectedResponseException is an nBaseClientException.  They are raised when
 * an unexpected response is received from the Server.
 * 
 */
public class nUnexpectedResponseException extends nBaseClientException {
	
	/**
	 * Creates nUnexpectedResponseException with the default message
	 */

	public nUnexpectedResponseException() {
		// The message form appends the given text after a colon. nTransaction passes a short label
		// or the reply's text.
		super("Received an unexpected response to the request");
	}
	
	/**
	 * Creates nUnexpectedResponseException with the specified message
	 * 
	 * @param message to be associated to the exception
	 */

	public nUnexpectedResponseException(final String message) {
		super("Received an unexpected response to the request:" + message);
	}
}
