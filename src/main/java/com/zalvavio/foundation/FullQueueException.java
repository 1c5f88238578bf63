package com.zalvavio.foundation;

import com.zalvavio.foundation.base.FoundationException;

/**
 * Exception indicating that a queue is full
 *
 */
public class FullQueueException extends FoundationException {
	/**
	 * Constructor
	 */
	public FullQueueException() {
		// Fixed message for callers that give no detail.
		super("Full Queue Exception");
	}	

	/**
	 * Constructor with string message
	 */
	public FullQueueException(String msg) {
		super(msg);
	}	
}
