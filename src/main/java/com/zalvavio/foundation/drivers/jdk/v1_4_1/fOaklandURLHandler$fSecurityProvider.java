package com.zalvavio.foundation.drivers.jdk.v1_4_1;

import java.security.Provider;

public class fOaklandURLHandler$fSecurityProvider extends Provider
{
	
	private final fOaklandURLHandler handler;

	
    /**
     * Constructor
     * 
     */
    public fOaklandURLHandler$fSecurityProvider(fOaklandURLHandler h)
    {
        // Provider named "my-Channels", version 3.0, carrying a single MessageDigest.MD4 entry.
        super("my-Channels", 3.0, //$NON-NLS-1$
                        "my-channels MD4 implementation"); //$NON-NLS-1$
        
        this.handler = h;
        
        // MD4 lookups resolve to this class name; the provider framework loads it when the digest
        // is first requested.
        super.put("MessageDigest.MD4", "com.zalvavio.foundation.drivers.jdk.MD4Digest"); //$NON-NLS-1$ //$NON-NLS-2$
        
    }

}
