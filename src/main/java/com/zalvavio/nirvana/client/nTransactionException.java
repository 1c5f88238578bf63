package com.zalvavio.nirvana.client;

/**
 * A nTransactionException is an nBaseClientException.  They are raised when
 * an invalid request is made to a Channel.
 * 
 */
public class nTransactionException extends nBaseClientException {
	/**
	 * Only the two-argument constructor sets this, otherwise it stays 0. nTransactionAttributes
	 * sets it to the session time when a TTL is out of range.
	 */
	private long serverTTL;
	
	/**
	 * Creates nTransactionException with the specified message
	 * 
	 * @param message to be associated with the exception
	 */

	public nTransactionException(final String message) {
		super(message);
	}
	
	/**
	 * Creates nTransactionException with the specified message
	 * 
	 * @param message to be associated with the exception
	 * @param serverTTL the server side time to live of the transaction
	 */

	public nTransactionException(final String message, final long serverTTL) {
		super(message);
		this.serverTTL =serverTTL;
	}
	
	/**
	 * @return the servers transaction ttl   
	 */

	public long getServerTTL() {
		return this.serverTTL;
	}

}
