package com.zalvavio.foundation.utils;

/**
 * <p>
 *  Wraps a caller specific object and provides an access method to get it.
 * </p>
 */
class HandlerHolder {

    private final XercesXmlHelper owner;
	private Object handler;

	public HandlerHolder( XercesXmlHelper owner, Object handler){
		this.owner = owner;
		this.handler = handler;
	}

	public Object getHandler(){
		return handler;
	}
}
