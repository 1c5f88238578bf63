/*
 * Creates a handler per URL, choosing HTTP or plain URLConnection handlers from a one-time probe,
 * and wraps each in a MonitoredConnection when wrapHandlers is set.
 */
package com.zalvavio.foundation.drivers.jdk;

import java.io.IOException;
import java.net.HttpURLConnection;

public class DefaultHandlerFactory implements HandlerFactory {
    private boolean plainConnection = false;
    private boolean needsDetection = true;
    private static boolean wrapHandlers = false;

    @Override
    public ConnectionHandler getHandler(UrlProtocolInfo urlInfo) throws IOException {
        ConnectionHandler result = this.createHandler(urlInfo);
        if (wrapHandlers) {
            result = new MonitoredConnection(result);
        }
        return result;
    }

    /**
     * The probe opens a connection for the first URL this factory sees; its type decides the
     * handler class for every later URL, whatever its protocol.
     */
    protected ConnectionHandler createHandler(UrlProtocolInfo urlInfo) throws IOException {
        synchronized (this) {
            if (this.needsDetection) {
                this.plainConnection = !(urlInfo.getUrl().openConnection() instanceof HttpURLConnection);
                this.needsDetection = false;
            }
        }
        if (this.plainConnection) {
            return new PlainUrlHandler(urlInfo.getUrl());
        }
        return new HttpUrlHandler(urlInfo.getUrl());
    }
}
