/*
 * Stand-in for the commercial HTTP client library's credential callback interface; not the real
 * library. Written from its implementor com.zalvavio.foundation.drivers.jdk.CredentialProvider.
 */
package com.oaklandsw.http;

/**
 * Asked for credentials when a server or proxy challenges. scheme is 1 (Basic), 2 (Digest) or
 * 3 (NTLM).
 */
public interface HttpUserAgent
{
    public Credential getCredential(String realm, String url, int scheme);

    public Credential getProxyCredential(String realm, String url, int scheme);
}
