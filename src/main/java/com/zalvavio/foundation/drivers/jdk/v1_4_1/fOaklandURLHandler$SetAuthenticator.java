package com.zalvavio.foundation.drivers.jdk.v1_4_1;

import java.net.Authenticator;
import java.net.InetAddress;
import java.security.PrivilegedAction;

/**
 * Holds one authentication request's arguments so it can be answered inside doPrivileged.
 */
public class fOaklandURLHandler$SetAuthenticator implements PrivilegedAction
{
	private String host;
	private InetAddress addr;
	private int port;
	private String protocol;
	private String prompt;
	private String scheme;

	private final fOaklandURLHandler handler;
	
    public fOaklandURLHandler$SetAuthenticator(fOaklandURLHandler h,String host, InetAddress addr, int port, String protocol, String prompt, String scheme)
    {
        this.handler = h;
    	this.host = host;
    	this.addr = addr;
    	this.port = port;
    	this.protocol = protocol;
    	this.prompt = prompt;
    	this.scheme = scheme;
    }

    /**
     * PrivilegedAction interface
     */
    public Object run()
    {
    	
    	try
    	{
        	// Only the default Authenticator is asked; there is no plugin fallback.
        	return Authenticator.requestPasswordAuthentication(host, addr, port, protocol, prompt, scheme);
    	}	catch (Throwable TT) {
    		
    		TT.printStackTrace();
    		// Any failure yields null, which means no credentials.
    		return null;
    		
    	}
    }

}
