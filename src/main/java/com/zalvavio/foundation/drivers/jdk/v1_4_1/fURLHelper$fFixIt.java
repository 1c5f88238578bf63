package com.zalvavio.foundation.drivers.jdk.v1_4_1;

import java.security.PrivilegedAction;

public class fURLHelper$fFixIt implements PrivilegedAction
{
	private final fURLHelper helper;
	
    public fURLHelper$fFixIt(fURLHelper h)
    {
    	this.helper = h;
    }

	/**
	 * Selects the JDK DNS name service provider
	 */
	public Object run()
	{
		try
		{
			// Any failure, such as a SecurityException, is ignored and the setting is left as it
			// was.
			System.setProperty("sun.net.spi.nameservice.provider.1", "dns,sun");
		} catch (Throwable TT){};
		
		// The caller discards the result.
		return this;
	}
}
