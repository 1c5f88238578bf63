/*
 * Every URL, secure or not, gets an fOaklandURLHandler, so the first getHandler call triggers the
 * client's one-time global setup.
 */
package com.zalvavio.foundation.drivers.jdk.v1_4_1;

import com.zalvavio.foundation.drivers.jdk.DefaultHandlerFactory;
import com.zalvavio.foundation.drivers.jdk.UrlProtocolInfo;
import com.zalvavio.foundation.drivers.jdk.ConnectionHandler;

import java.io.IOException;

public class fURLHandlerFactory extends DefaultHandlerFactory
{

    public fURLHandlerFactory()
    {
    	// The instance is discarded; this constructor does no setup.
    	new fOaklandURLHandler();
    }

    public ConnectionHandler getHandler(UrlProtocolInfo info) throws IOException
    {
     	return
    	new fOaklandURLHandler(info.getUrl());
    }

}
