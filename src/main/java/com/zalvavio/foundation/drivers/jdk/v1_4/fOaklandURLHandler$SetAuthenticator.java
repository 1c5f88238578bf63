package com.zalvavio.foundation.drivers.jdk.v1_4;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.security.PrivilegedAction;

import sun.plugin.security.PluginAuthenticator;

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
     * PrivilegedAction interface; falls back to the plugin authenticator
     */
    public Object run()
    {
    	
    	try
    	{
        	PasswordAuthentication pa = Authenticator.requestPasswordAuthentication(host, addr, port, protocol, prompt, scheme);
        	
        	// The plugin authenticator is asked only when the default Authenticator supplies no
        	// credentials.
        	if (pa==null)
        	{
	            pa = PluginAuthenticator.requestPasswordAuthentication(host, addr, port, protocol, prompt, scheme);
        	}
        	
        	return pa;
    	}	catch (Throwable TT) {
    		
    		TT.printStackTrace();
    		// Any failure, including the plugin class being unavailable, yields null, which means
    		// no credentials.
    		return null;
    		
    	}
    }

}
