package com.zalvavio.nirvana.client;

/**
 * Thrown when the incorrect API call is made for the channel mode.
 */
public class nIllegalChannelMode extends nBaseClientException {
	/**
	 * Constructor for nIllegalChannelMode
	 */
	public nIllegalChannelMode() {
		super("Invalid channel mode");
	}

	/**
	 * Constructor for nIllegalChannelMode with additional message
	 * @param message the additional message
	 */
	public nIllegalChannelMode(String message) {
		super(message);
	}
}
