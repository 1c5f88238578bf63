/*
 * Wraps one connection of the oaklandsw HTTP client behind the ConnectionHandler calls, most of
 * which delegate to the protected connection that a subclass must assign before any of them is
 * used. configureHttpClient sets the client's static defaults and installs a CredentialProvider
 * bound to this handler, so authentication challenges come back through the abstract
 * requestPasswordAuthentication. The credentials obtained that way live in static fields and are
 * shared by every handler in the JVM. getInputStream caches the response stream, and disconnect
 * closes it before dropping the connection.
 */
package com.zalvavio.foundation.drivers.jdk;

import com.oaklandsw.http.HttpURLConnection;
import com.oaklandsw.http.UserCredential;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.PasswordAuthentication;

public abstract class AbstractHttpHandler
implements ConnectionHandler {
    /**
     * Filled lazily by CredentialProvider on the first challenge that gets one, then reused for all
     * later ones.
     */
    public static UserCredential userCredential;
    /**
     * Filled once by CredentialProvider.getProxyCredential and reused for all later proxy
     * challenges; it stays null while that lookup fails before a credential is built.
     */
    public static UserCredential proxyCredential;
    protected HttpURLConnection connection;
    protected InputStream inputStream;
    /**
     * Used as the NTLM proxy domain when the user name has no backslash; the static block sets it
     * to null and nothing here changes it.
     */
    protected static String defaultDomain;

    /**
     * Sets client-wide defaults: this handler's CredentialProvider as user agent, explicit close,
     * at most 100 connections per host and a default timeout of 60000. Any Throwable is only
     * printed, not rethrown.
     */
    protected void configureHttpClient() {
        try {
            HttpURLConnection.getExplicitClose();
            HttpURLConnection.setDefaultUserAgent(new CredentialProvider(this));
            HttpURLConnection.setExplicitClose(true);
            HttpURLConnection.setMaxConnectionsPerHost(100);
            HttpURLConnection.setDefaultTimeout(60000);
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void disconnect() {
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            }
            catch (IOException e) {
            }
        }
        // Runs even when closing the stream failed, since that IOException is swallowed.
        this.connection.disconnect();
    }

    @Override
    public void setTimeout(int timeout) {
        this.connection.setTimeout(timeout);
    }

    @Override
    public void setHeader(String key, String value) {
        this.connection.setRequestProperty(key, value);
    }

    @Override
    public String getHeader(String key) {
        return this.connection.getHeaderField(key);
    }

    @Override
    public String getHeaderAt(int index) {
        return this.connection.getHeaderField(index);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Cached, so repeated calls return the one stream that disconnect() later closes.
        if (this.inputStream == null) {
            this.inputStream = this.connection.getInputStream();
        }
        return this.inputStream;
    }

    @Override
    public void beginRequest() {
    }

    @Override
    public void endRequest() {
    }

    @Override
    public void setDoInput(boolean input) {
        this.connection.setDoInput(input);
    }

    @Override
    public void setDoOutput(boolean output) {
        this.connection.setDoOutput(output);
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        this.connection.setUseCaches(useCaches);
    }

    @Override
    public void setAllowUserInteraction(boolean allowed) {
        this.connection.setAllowUserInteraction(allowed);
    }

    @Override
    public OutputStream getOutputStream() throws ConnectException, IOException {
        return this.connection.getOutputStream();
    }

    @Override
    public HttpResponse getReply() throws IOException {
        HttpResponse resp = new HttpResponse();
        resp.setStatusCode(this.connection.getResponseCode());
        resp.setStatusMessage(this.connection.getResponseMessage());
        return resp;
    }

    @Override
    public void reset() {
        this.connection.disconnect();
    }

    /**
     * CredentialProvider calls this to get a user name and password for a server or proxy
     * challenge; a null result makes the provider log the failure and return null.
     */
    protected abstract PasswordAuthentication requestPasswordAuthentication(String host, InetAddress address, int port, String protocol, String realm, String scheme);

    public abstract void flush() throws IOException;

    static {
        defaultDomain = null;
    }
}
