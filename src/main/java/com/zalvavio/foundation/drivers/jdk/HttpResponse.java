/*
 * Holds an HTTP status (version, code and message), either set field by field or parsed from a raw
 * status line.
 */
package com.zalvavio.foundation.drivers.jdk;

import java.util.StringTokenizer;

public class HttpResponse {
    public static final int HTTP_OK = 200;
    private String version;
    private int statusCode;
    private String statusMessage;

    public HttpResponse() {
    }

    /**
     * For "HTTP/1.1 404 Not Found", the first token minus "HTTP/" gives version "1.1", the second
     * token gives 404, and the text from index 13 gives "Not Found"; that offset expects single
     * spaces, a three-digit code and a three-character version.
     */
    public HttpResponse(String line) {
        StringTokenizer st = new StringTokenizer(line, " ");
        this.version = st.nextToken().substring(5).trim();
        this.statusCode = Integer.parseInt(st.nextToken());
        this.statusMessage = line.substring(13);
    }

    public String getVersion() {
        return this.version;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
