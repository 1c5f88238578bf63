/*
 * Builds the ConnectionHandler for a URL described by UrlProtocolInfo, or fails with IOException.
 */
package com.zalvavio.foundation.drivers.jdk;

import java.io.IOException;

public abstract interface HandlerFactory
{
  public abstract ConnectionHandler getHandler(UrlProtocolInfo info)
    throws IOException;
}
