package com.zalvavio.foundation;

/**
 * Thrown when a blocked queue stays blocked, with nothing sent, past its wait limit.
 */
public class QueueBlockedException extends FullQueueException {
	/**
	 * Constructor with string message
	 */
	public QueueBlockedException(String msg) {
		super(msg);
	}
}
