package com.zalvavio.nirvana.client;

public class nIllegalArgumentException extends nBaseClientException{
	/**
	 * Constructor for nIllegalArgumentException
	 */
	public nIllegalArgumentException(){
		super(null);
	}
	
	/**
	 * Constructor for nIllegalArgumentException with a message
	 */
	public nIllegalArgumentException(String message){
		super(message);
	}
}
