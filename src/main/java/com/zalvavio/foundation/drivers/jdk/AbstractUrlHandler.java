/*
 * Base for handlers built on a java.net.URLConnection held in connection, which each subclass
 * opens in its constructor. Setters and header reads delegate straight to it. The output stream is
 * cached here, and subclasses cache the input stream in the shared field, so that disconnect can
 * close both once, guarded by closed. Timeouts reach only HTTP connections, through
 * JdkCompatibility.
 */
package com.zalvavio.foundation.drivers.jdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Base for handlers on java.net.URLConnection. Streams are opened lazily and cached so that
 * disconnect() can close them.
 */
public abstract class AbstractUrlHandler
implements ConnectionHandler {
    protected URLConnection connection;
    protected InputStream inputStream;
    protected OutputStream outputStream;
    /**
     * Set by the first disconnect; later calls do nothing, and subclass overrides check it before
     * doing their own work.
     */
    protected boolean closed = false;

    @Override
    public void setTimeout(int timeout) {
        if (this.connection instanceof HttpURLConnection) {
            JdkCompatibility.configureConnection((HttpURLConnection)this.connection, timeout);
        }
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
    public OutputStream getOutputStream() throws IOException, ConnectException {
        // Cached, so every caller writes to the same stream, and disconnect() can close it.
        if (this.outputStream == null) {
            this.outputStream = this.connection.getOutputStream();
        }
        return this.outputStream;
    }

    @Override
    public void disconnect() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        try {
            if (this.outputStream != null) {
                this.outputStream.close();
            }
        }
        catch (Throwable ex) {
        }
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
        }
        catch (Throwable ex) {
        }
    }

    @Override
    public abstract void reset();

    @Override
    public abstract HttpResponse getReply() throws IOException;

    @Override
    public abstract void flush() throws IOException;

    @Override
    public abstract void endRequest();

    @Override
    public abstract void beginRequest();

    /**
     * Implementations must store the stream in inputStream, or disconnect cannot close it.
     */
    @Override
    public abstract InputStream getInputStream() throws IOException;
}
