package com.zalvavio.nirvana.client;

public class nIllegalStateException extends nBaseClientException{
	/**
	 * Constructor for nIllegalStateException
	 */
	public nIllegalStateException(){
		super("Illegal State Exception");
	}
	
	/**
	 * Constructor for nIllegalStateException with additional message
	 * @param message the additional message
	 */
	public nIllegalStateException(String message){
		super(message);
	}
}
