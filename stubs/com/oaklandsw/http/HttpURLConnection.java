/*
 * Stand-in for the commercial HTTP client library's HttpURLConnection; not the real library.
 * Written from its callers in com.zalvavio.foundation.drivers.jdk (AbstractHttpHandler,
 * CredentialProvider, v1_4 and v1_4_1). Each connection hands on to a JDK
 * java.net.HttpURLConnection; the process-wide settings below are applied to it when it opens.
 */
package com.oaklandsw.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * Routes the driver's HTTP traffic through the JDK: the static setters hold process-wide defaults,
 * and openConnection reads them only once, while configuring a new JDK connection. A default
 * changed later therefore reaches only connections opened after the change. Each instance method
 * shown hands its call straight to that JDK connection. AgentAuthenticator turns the JDK's
 * password prompts into HttpUserAgent credential lookups.
 */
public class HttpURLConnection extends java.net.HttpURLConnection
{
    private static boolean explicitClose;
    private static HttpUserAgent defaultUserAgent;
    private static int defaultTimeout;
    private static HostnameVerifier defaultHostnameVerifier;
    private static SSLSocketFactory defaultSSLSocketFactory;
    private static String proxyHost;
    private static int proxyPort = -1;

    private final java.net.HttpURLConnection delegate;

    protected HttpURLConnection(URL url, java.net.HttpURLConnection delegate)
    {
        super(url);
        this.delegate = delegate;
    }

    /**
     * Creates the connection object for url, through the proxy if one is set, with the default
     * timeout, user agent, SSL socket factory and hostname verifier. Nothing goes on the network
     * until connect or the first read.
     */
    public static HttpURLConnection openConnection(URL url)
    {
        URLConnection c;
        try
        {
            if (proxyHost != null && proxyPort != -1)
                c = url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
            else
                c = url.openConnection();
        } catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        if (!(c instanceof java.net.HttpURLConnection))
            throw new IllegalArgumentException("Not an HTTP URL: " + url);
        java.net.HttpURLConnection d = (java.net.HttpURLConnection) c;
        if (defaultTimeout > 0)
        {
            d.setConnectTimeout(defaultTimeout);
            d.setReadTimeout(defaultTimeout);
        }
        if (defaultUserAgent != null)
            d.setAuthenticator(new AgentAuthenticator(defaultUserAgent));
        if (d instanceof HttpsURLConnection)
        {
            HttpsURLConnection s = (HttpsURLConnection) d;
            if (defaultSSLSocketFactory != null)
                s.setSSLSocketFactory(defaultSSLSocketFactory);
            final HostnameVerifier v = defaultHostnameVerifier;
            if (v != null)
                s.setHostnameVerifier(new javax.net.ssl.HostnameVerifier()
                {
                    public boolean verify(String host, SSLSession session)
                    {
                        return v.verify(host, session);
                    }
                });
        }
        return new HttpURLConnection(url, d);
    }

    public static boolean getExplicitClose()
    {
        return explicitClose;
    }

    public static void setExplicitClose(boolean explicit)
    {
        explicitClose = explicit;
    }

    public static void setDefaultUserAgent(HttpUserAgent agent)
    {
        defaultUserAgent = agent;
    }

    /**
     * The JDK keeps at most this many idle connections per host.
     */
    public static void setMaxConnectionsPerHost(int max)
    {
        // The JDK reads http.maxConnections once, when its keep-alive cache is first used, so in
        // this stub a call made after the first HTTP connection in the process leaves the limit as
        // it was.
        System.setProperty("http.maxConnections", String.valueOf(max));
    }

    /**
     * Connect and read timeout in milliseconds for connections opened from now on.
     */
    public static void setDefaultTimeout(int ms)
    {
        defaultTimeout = ms;
    }

    public static void setDefaultHostnameVerifier(HostnameVerifier verifier)
    {
        defaultHostnameVerifier = verifier;
    }

    public static void setDefaultSSLSocketFactory(SSLSocketFactory factory)
    {
        defaultSSLSocketFactory = factory;
    }

    public static String getProxyHost()
    {
        return proxyHost;
    }

    public static void setProxyHost(String host)
    {
        proxyHost = host;
    }

    public static int getProxyPort()
    {
        return proxyPort;
    }

    public static void setProxyPort(int port)
    {
        proxyPort = port;
    }

    /**
     * Connect and read timeout of this connection, in milliseconds.
     */
    public void setTimeout(int ms)
    {
        delegate.setConnectTimeout(ms);
        delegate.setReadTimeout(ms);
    }

    public void connect() throws IOException
    {
        delegate.connect();
        connected = true;
    }

    public void disconnect()
    {
        delegate.disconnect();
        connected = false;
    }

    public boolean usingProxy()
    {
        return delegate.usingProxy();
    }

    public void setRequestProperty(String key, String value)
    {
        delegate.setRequestProperty(key, value);
    }

    public String getHeaderField(String name)
    {
        return delegate.getHeaderField(name);
    }

    public String getHeaderField(int n)
    {
        return delegate.getHeaderField(n);
    }

    public InputStream getInputStream() throws IOException
    {
        return delegate.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return delegate.getOutputStream();
    }

    public int getResponseCode() throws IOException
    {
        return delegate.getResponseCode();
    }

    public String getResponseMessage() throws IOException
    {
        return delegate.getResponseMessage();
    }

    public void setDoInput(boolean doinput)
    {
        delegate.setDoInput(doinput);
    }

    public void setDoOutput(boolean dooutput)
    {
        delegate.setDoOutput(dooutput);
    }

    public void setUseCaches(boolean usecaches)
    {
        delegate.setUseCaches(usecaches);
    }

    /**
     * Answers the JDK's server and proxy challenges from an HttpUserAgent. The scheme names map to
     * 1 (Basic), 2 (Digest) and 3 (NTLM); an NTLM credential with a domain logs on as domain\\user.
     */
    static class AgentAuthenticator extends Authenticator
    {
        private final HttpUserAgent agent;

        AgentAuthenticator(HttpUserAgent agent)
        {
            this.agent = agent;
        }

        protected PasswordAuthentication getPasswordAuthentication()
        {
            String s = getRequestingScheme();
            int scheme;
            if ("basic".equalsIgnoreCase(s))
                scheme = 1;
            else if ("digest".equalsIgnoreCase(s))
                scheme = 2;
            else if ("ntlm".equalsIgnoreCase(s))
                scheme = 3;
            else
                return null;
            String url = String.valueOf(getRequestingURL());
            Credential c = getRequestorType() == RequestorType.PROXY
                    ? agent.getProxyCredential(getRequestingPrompt(), url, scheme)
                    : agent.getCredential(getRequestingPrompt(), url, scheme);
            if (!(c instanceof UserCredential))
                return null;
            UserCredential uc = (UserCredential) c;
            String user = uc.getUser();
            if (c instanceof NtlmCredential)
            {
                String domain = ((NtlmCredential) c).getDomain();
                if (domain != null && domain.length() > 0)
                    user = domain + "\\" + user;
            }
            String password = uc.getPassword();
            return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
        }
    }
}
