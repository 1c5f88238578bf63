/*
 * Authenticator that reports success without any exchange with the server. Server-address changes
 * reuse the SimpleAuthenticator handling, and close does nothing.
 */
package com.zalvavio.foundation;

import com.zalvavio.foundation.base.FoundationException;
import com.zalvavio.foundation.drivers.ChannelDriver;

public class AnonymousAuthenticator extends SimpleAuthenticator
{
		public AnonymousAuthenticator()
	{
		super();
	}

	public AnonymousAuthenticator(CompositeName identity)
	{
		super(identity);

	}

	public CompositeName createInfo(Object[] params)
	{
		return null;
	}

	public Activatable open(ChannelDriver driver) throws FoundationException
	{
		// Nothing is sent to or read from the driver before this success value is returned.
		return new BooleanValue(true);
	}
	public void setServerIp(String method,Object[] params) throws FoundationException
	{
		super.setServerIp(method, params);
	}

	public void close(ChannelDriver driver) {}

}
