/*
 * Unchecked exception with an optional message, so callers need not declare it.
 */
package com.zalvavio.foundation;

public class SessionException extends RuntimeException{
	
	public SessionException() {
		super();
	}
	
	public SessionException(String emsg) {
		super(emsg);
	}

}
