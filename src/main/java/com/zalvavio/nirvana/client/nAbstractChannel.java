/*
 * Base for channel wrappers, holding the underlying channel implementation and exposing its
 * session; the private constructor requires a channel.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.xmlHelper;

public class nAbstractChannel {
	protected nChannelImpl channel;
	protected	xmlHelper xmlDocHelper = null;	

	public nSession getSession()
	{
	    return channel.session;
	}
	
	protected nAbstractChannel(nChannelImpl channel) {
		this.channel = channel;
	}
	private nAbstractChannel() {
		
	}	
}
