/*
 * Drives one request over java.net.HttpURLConnection. The first instance in the JVM installs a
 * default authenticator from the HAUTH system property or, if that fails, prepares a Basic
 * Proxy-Authorization header that flush adds to each request. flush connects and opens the
 * response stream, which sends the request; getReply then reads the status, and disconnect drops
 * the connection and closes the cached streams.
 */
package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.Logger;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUrlHandler
extends AbstractUrlHandler {
    protected static String proxyAuthorization = null;
    /**
     * Set before the setup runs, so only the first constructor attempts it, even when that attempt
     * fails.
     */
    protected static boolean headersInitialized = false;

    public HttpUrlHandler(URL url) throws IOException {
        if (!headersInitialized) {
            headersInitialized = true;
            if (!fEnvironment.isAnApplet()) {
                String authenticator = System.getProperty("HAUTH");
                try {
                    if (authenticator != null) {
                        CredentialAuthenticator.install(authenticator);
                    }
                }
                catch (Throwable e) {
                    Logger.log(Logger.FAILURE, "Unable to set default authenticator");
                    proxyAuthorization = "Basic " + fEnvironment.getProxyAuthString();
                }
            }
        }
        this.connection = url.openConnection();
        // Every request sends this fixed User-Agent string unless a caller replaces it through
        // setHeader.
        this.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
    }

    @Override
    public void flush() throws IOException {
        if (proxyAuthorization != null) {
            this.setHeader("Proxy-Authorization", proxyAuthorization);
        }
        this.connection.connect();
        // Opening the input stream makes HttpURLConnection send the request and read the reply;
        // for error statuses such as 404 it throws an IOException.
        this.getInputStream();
    }

    @Override
    public void beginRequest() {
    }

    @Override
    public void endRequest() {
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (this.inputStream == null) {
            this.inputStream = this.connection.getInputStream();
        }
        return this.inputStream;
    }

    @Override
    public HttpResponse getReply() throws IOException {
        HttpResponse resp = null;
        HttpURLConnection httpConnection = (HttpURLConnection)this.connection;
        // getResponseCode gives -1 when the reply is not valid HTTP, and the raw status line in
        // header 0 is parsed instead.
        if (httpConnection.getResponseCode() != -1) {
            resp = new HttpResponse();
            resp.setStatusCode(httpConnection.getResponseCode());
            resp.setStatusMessage(httpConnection.getResponseMessage());
        } else {
            String statusLine = httpConnection.getHeaderField(0);
            resp = new HttpResponse(statusLine);
        }
        return resp;
    }

    @Override
    public void reset() {
        ((HttpURLConnection)this.connection).disconnect();
    }

    @Override
    public void disconnect() {
        // Closes this exchange once: disconnects, then closes the cached streams.
        if (this.closed) {
            return;
        }
        this.reset();
        super.disconnect();
    }
}
