package com.zalvavio.foundation.drivers.jdk;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PlainUrlHandler
extends AbstractUrlHandler {
    public PlainUrlHandler(URL url) throws IOException {
        this.connection = url.openConnection();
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
            // Reads go through a pump thread. Closing that stream calls back into disconnect() on
            // this handler.
            this.inputStream = new PipedStreamPump(this, this.connection.getInputStream());
        }
        return this.inputStream;
    }

    @Override
    public void flush() throws IOException {
        // Sends nothing itself; it only opens the connection.
        this.connection.connect();
    }

    @Override
    public HttpResponse getReply() throws IOException {
        // Header 0 is the status line. Reading it opens no stream of its own, so an error status
        // is returned, not thrown, and the body stays for getInputStream.
        String statusLine = this.connection.getHeaderField(0);
        return new HttpResponse(statusLine);
    }

    @Override
    public void reset() {
    }

    @Override
    public void disconnect() {
        super.disconnect();
    }
}
