package com.zalvavio.nirvana.client;

/**
 * A nUnknownRemoteRealmException is an nBaseClientException. It is raised when
 * an invalid request is made to a Remote Realm
 */
public class nUnknownRemoteRealmException extends nBaseClientException {
	
	/**
	 *  the specified remote realm is unknown/unreachable from this realm
	 */
	public nUnknownRemoteRealmException() {
		// Gives the fixed sentence alone. The message form appends the given text to this same
		// sentence after a colon.
		super("The specified remote realm is unknown/unreachable from this realm");
	}
	
	/**
	 * the specified remote realm is unknown/unreachable from this realm, as well as a message
	 * 
	 * @param message The message to associate with the Exception
	 */
	public nUnknownRemoteRealmException(final String message) {
		super("The specified remote realm is unknown/unreachable from this realm:" + message);
	}
}
