/*
 * Chooses connection handlers: secure URLs get an fOaklandURLHandler, and every other URL goes to
 * DefaultHandlerFactory.
 */
package com.zalvavio.foundation.drivers.jdk.v1_4;

import com.zalvavio.foundation.drivers.jdk.DefaultHandlerFactory;
import com.zalvavio.foundation.drivers.jdk.UrlProtocolInfo;
import com.zalvavio.foundation.drivers.jdk.ConnectionHandler;

import java.io.IOException;

public class fURLHandlerFactory extends DefaultHandlerFactory
{

    public fURLHandlerFactory()
    {
    	// The instance is discarded; this constructor performs no setup.
    	new fOaklandURLHandler();
    }

    public ConnectionHandler getHandler(UrlProtocolInfo info) throws IOException
    {
    	if (info.isSecure())
        return new fOaklandURLHandler(info.getUrl());
    	else
        return super.getHandler(info);
    }

}
