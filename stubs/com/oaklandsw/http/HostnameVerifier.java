/*
 * Stand-in for the commercial HTTP client library's hostname verifier interface; not the real
 * library. Written from its implementors in com.zalvavio.foundation.drivers.jdk.v1_4 and v1_4_1.
 */
package com.oaklandsw.http;

import javax.net.ssl.SSLSession;

/**
 * Decides whether an HTTPS connection to host may go on with the given session.
 */
public interface HostnameVerifier
{
    public boolean verify(String host, SSLSession session);
}
