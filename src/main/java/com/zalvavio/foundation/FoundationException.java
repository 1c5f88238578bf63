package com.zalvavio.foundation;

/** Exception class for classes in the com.zalvavio.foundation package.
 */
public class FoundationException extends com.zalvavio.foundation.base.FoundationException {
	/**
	 * Passes the message unchanged to the base package's exception.
	 */
	public FoundationException(String aMsg) {
		super(aMsg);
	}
}
