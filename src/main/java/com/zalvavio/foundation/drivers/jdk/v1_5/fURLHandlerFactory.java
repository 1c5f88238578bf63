package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.drivers.jdk.ConnectionHandler;
import com.zalvavio.foundation.drivers.jdk.DefaultHandlerFactory;
import com.zalvavio.foundation.drivers.jdk.UrlProtocolInfo;

import java.io.IOException;

/**
 * <p>
 *   Factory to create a HttpUrlHandler specific to JDK 1.5. This implementation creates f15URLHandler objects 
 * </p>
 */

public class fURLHandlerFactory extends DefaultHandlerFactory
{
    public fURLHandlerFactory()
    {
        super();
    }

    @Override
    protected ConnectionHandler createHandler(UrlProtocolInfo info) throws IOException
    {
        return new f15URLHandler(info.getUrl());
    }
}
