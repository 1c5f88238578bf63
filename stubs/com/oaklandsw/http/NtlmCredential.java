/*
 * Stand-in for the commercial HTTP client library's NTLM credential; not the real library.
 * Written from its callers in com.zalvavio.foundation.drivers.jdk (CredentialProvider).
 */
package com.oaklandsw.http;

/**
 * A user credential with the NTLM domain and host.
 */
public class NtlmCredential extends UserCredential
{
    private String domain;
    private String host;

    public NtlmCredential()
    {
    }

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }
}
