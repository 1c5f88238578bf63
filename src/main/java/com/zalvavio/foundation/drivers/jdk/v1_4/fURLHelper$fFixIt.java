package com.zalvavio.foundation.drivers.jdk.v1_4;

import sun.net.NetworkClient;

class fURLHelper$fFixIt extends NetworkClient
{
	private final fURLHelper helper;
	
    /**
     * Sets the default socket timeout used by sun.net network clients
     * 
     */
    public fURLHelper$fFixIt(fURLHelper h, int T)
    {
    	this.helper = h;
        // The instance exists only to reach the inherited default socket timeout; the value is in
        // milliseconds.
        defaultSoTimeout = T;
    }
}
