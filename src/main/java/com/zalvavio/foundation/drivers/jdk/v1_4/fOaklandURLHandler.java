/*
 * Opens HTTPS connections through the com.oaklandsw.http client and performs a one-time global
 * setup of that client. The first call to the URL constructor runs SetupEnvironment under
 * AccessController. That setup installs fHostnameVerifier (and, inside an applet, an SSL socket
 * factory), registers fSecurityProvider for MD4, sets the client's proxy and, on Windows, the NTLM
 * domain. flush later connects through the same privileged mechanism. Credential requests go
 * through SetAuthenticator, which asks the JDK Authenticator first and then the plugin
 * authenticator.
 */
package com.zalvavio.foundation.drivers.jdk.v1_4;

import com.oaklandsw.http.HostnameVerifier;
import com.oaklandsw.http.HttpURLConnection;
import com.oaklandsw.http.UserCredential;
import com.zalvavio.foundation.Logger;
import com.zalvavio.foundation.drivers.jdk.AbstractHttpHandler;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import sun.plugin.security.CertificateHostnameVerifier;
import sun.plugin.security.PluginAuthenticator;
import sun.plugin.security.X509PluginTrustManager;

/**
 * URL connection handler backed by the Oakland Software HTTP client.
 */

public class fOaklandURLHandler extends AbstractHttpHandler implements PrivilegedAction
{

    private URL url;

    /**
     * Shared by all instances so the setup runs once. It is set to true before the setup runs, so
     * a setup that fails partway is never repeated.
     */
    private static boolean environmentReady = false;
	public static UserCredential  defaultCredential;
	public static UserCredential  proxyCredential;

    /**
     * Default Constructor
     * 
     */
    public fOaklandURLHandler()
    {
    	// Only touches the client class. Any Throwable, such as a class that cannot be loaded, is
    	// printed rather than thrown, so this constructor never fails and does no setup.
    	try
    	{
	    	HttpURLConnection.getExplicitClose();
    	} catch (Throwable T) {T.printStackTrace();}
    }

    /**
     * Constructor
     * 
     * @param url
     *            the url to connect to
     */
    public fOaklandURLHandler(URL url)
    {
        // The global setup happens before the first connection is opened, so the verifier, proxy
        // and socket factory are already in place for it.
        if (!environmentReady)
        {
            environmentReady = true;
            new SetupEnvironment(this);
            configureHttpClient();
        }

        this.url = url;
        // This opens the connection object but does not connect; connecting waits for flush.
        this.connection = HttpURLConnection.openConnection(this.url);

    }

    /**
     * Connects in a privileged block, rethrowing any IOException raised
     * 
     */
    public void flush() throws IOException
    {

    	// Runs run() below with this class's privileges. run hands back null on success or the
    	// IOException it caught, and that exception is rethrown here so the caller sees the
    	// original failure.
    	Object lResponse = AccessController.doPrivileged(this);
        if (lResponse != null)
        {
            if (lResponse instanceof IOException)
            {
                throw ((IOException) lResponse);
            } else
            {
                // Any other non-null result becomes an IOException that names its class.
                throw new IOException("Unknown response from provider : " + lResponse.getClass().toString());
            }
        }
    }

    public Object run()
    {
	    	try
	        {
	    		
	        		connection.connect();

	        } catch (IOException T)
	        {
	        	T.printStackTrace();
	        	// The exception is returned rather than thrown because PrivilegedAction.run cannot
	        	// throw a checked exception.
	        	return T;
	        }
	    	
	        return null;
    }

    protected PasswordAuthentication requestPasswordAuthentication(String host, InetAddress addr, int port, String protocol, String prompt, String scheme)
    {
        // A null result means neither authenticator supplied credentials or the lookup threw.
        return ((PasswordAuthentication) AccessController.doPrivileged(new SetAuthenticator(this, host, addr, port, protocol, prompt, scheme)));
    }

    /**
     * Set the NTLM domain to use
     * 
     * @param d
     *            the NTLM domain
     */
    static String setNtlmDomain(String d)
    {
        // Writes the inherited defaultDomain field, which all handlers share. A null argument, as
        // when the system property is unset, is stored as is.
        defaultDomain = d;
        return d;
    }

    public static class SetupEnvironment implements PrivilegedAction
    {
        private final fOaklandURLHandler handler;

        public SetupEnvironment(fOaklandURLHandler h)
        {
        	this.handler = h;
            // The whole setup runs inside this constructor, so creating the object is enough to
            // apply it.
            AccessController.doPrivileged(this);
        }

        /**
         * Installs the hostname verifier, the MD4 provider, the proxy settings and, on Windows, the NTLM domain
         */
        public Object run()
        {

        	// Each step has its own catch, so a failure in one step still lets the later steps
        	// run.
        	try
        	{
				HostnameVerifier v = new fHostnameVerifier(handler);
		        HttpURLConnection.setDefaultHostnameVerifier(v);
        	} catch (Throwable TT) { TT.printStackTrace(); }

            try
            {
                // Security.addProvider appends the provider at the lowest priority, so an MD4
                // digest from an earlier provider is found first. Nothing is added if a provider
                // with the same name is already installed.
                Security.addProvider(new fSecurityProvider(handler));
            } catch (Throwable t)
            {
                t.printStackTrace();
                Logger.log(Logger.AUDIT, "Unable to set MD4 Digest, required for NTLM authentication with ISA servers"); //$NON-NLS-1$
            }

        	try
        	{

            configureProxy();
        	} catch (Throwable TT){ TT.printStackTrace(); }
            // Define System Property for Domain
            String osName = System.getProperty("os.name");
            // The domain is set only on Windows; elsewhere defaultDomain keeps its current value.
            if (osName != null && osName.toUpperCase().startsWith("WINDOWS"))
            {
                handler.setNtlmDomain(System.getProperty("http.auth.ntlm.domain")); //$NON-NLS-1$
            }

            return null;
        }

        /**
         * Reads the proxy from the Java plugin proxy list, falling back to fEnvironment outside applets
         */
        private void configureProxy()
        {
            // Define proxy
            String host = null;
            // -1 marks a port that was not found. Together with a null host, it decides whether
            // the fallback and the final install happen.
            int port = -1;

        	try
        	{
		        // Get the system property
		        String property = System.getProperty("javaplugin.proxy.config.list");
		        if ((property != null) && (!"".equals(property)))
		        {
		            // A list with several entries is split on ';' or ','. Each entry starting with
		            // http, which also matches https, is split on '=' and ':' into protocol, host
		            // and port, and the last matching entry wins. For example,
		            // http=h1:80;https=h2:443 ends with host h2 and port 443.
		            StringTokenizer t = new StringTokenizer(property, ";,");
		            if (t.countTokens() > 1)
		            {
		                while (t.hasMoreTokens())
		                {
		                    String s = t.nextToken();
		                    if (s.toLowerCase().startsWith("http"))
		                    {
		                        StringTokenizer entry = new StringTokenizer(s, "=:");
		                        entry.nextToken();
		                        host = entry.nextToken();
		                        port = Integer.parseInt(entry.nextToken());
		                    }
		                }
		            } else
		            {
		                // A single entry is read as host:port, so h:3128 gives host h and port
		                // 3128.
		                t = new StringTokenizer(property, ":");
		                host = t.nextToken();
		                port = Integer.parseInt(t.nextToken());
		            }

		        }
        	} catch (Throwable TT) { TT.printStackTrace(); }

            // A missing token or a bad number lands in the catch above and keeps whatever was
            // parsed so far. Outside an applet, when no host was found, fEnvironment supplies the
            // proxy.
            if (host == null && !fEnvironment.isAnApplet())
            {
                host = fEnvironment.getProxyHost();
                port = fEnvironment.getProxyPort();
            }

            // The proxy is applied only when both a host and a port are known; otherwise the
            // client's proxy settings stay untouched.
            if (host != null && port != -1)
            {
                HttpURLConnection.setProxyHost(host);
                HttpURLConnection.setProxyPort(port);
            }
        }

    }

    /**
     * Carries the arguments of one credential request into a privileged action.
     */
    public static class SetAuthenticator implements PrivilegedAction
    {
		private String host;
		private InetAddress addr;
		private int port;
		private String protocol;
		private String prompt;
		private String scheme;

		private final fOaklandURLHandler handler;

        public SetAuthenticator(fOaklandURLHandler h,String host, InetAddress addr, int port, String protocol, String prompt, String scheme)
        {
            this.handler = h;
        	this.host = host;
        	this.addr = addr;
        	this.port = port;
        	this.protocol = protocol;
        	this.prompt = prompt;
        	this.scheme = scheme;
        }

        /**
         * PrivilegedAction interface; falls back to the plugin authenticator
         */
        public Object run()
        {

        	try
        	{
            	// The JDK's default Authenticator is asked first, and only a null answer falls
            	// through to the plugin authenticator. Any Throwable from either one yields null.
            	PasswordAuthentication pa = Authenticator.requestPasswordAuthentication(host, addr, port, protocol, prompt, scheme);

            	if (pa==null)
            	{
		            pa = PluginAuthenticator.requestPasswordAuthentication(host, addr, port, protocol, prompt, scheme);
            	}

            	return pa;
        	}	catch (Throwable TT) {

        		TT.printStackTrace();
        		return null;

        	}
        }

    }

    /**
     * The verifier given to the client. Inside an applet it uses the plugin verifier; otherwise it
     * defers to HttpsURLConnection's default verifier at the moment verify is called.
     */
    public static class fHostnameVerifier implements HostnameVerifier
    {
		private javax.net.ssl.HostnameVerifier delegate;

		private final fOaklandURLHandler handler;

        /**
         * Constructor; inside an applet, delegates to the plugin hostname verifier
         * and installs an SSL socket factory using the plugin trust manager
         * 
         * @param h
         *            the owning handler
         */
        public fHostnameVerifier(fOaklandURLHandler h)
        {

        	this.handler = h;

        	// Outside an applet, delegate stays null and no socket factory is installed.
        	if (fEnvironment.isAnApplet())
            try
        	{
		        delegate = new CertificateHostnameVerifier();

		        // Certificates are checked by the plugin trust manager. Client keys come only from
		        // javax.net.ssl.keyStore, and null key managers mean no client certificate is
		        // offered.
		        SSLContext context = SSLContext.getInstance("SSL"); //$NON-NLS-1$
		        X509PluginTrustManager trustManager = new X509PluginTrustManager();
		        TrustManager[] trustManagers = new TrustManager[] { trustManager };
		        KeyManager[] keyManagers = null;

		        String keyStore = System.getProperty("javax.net.ssl.keyStore"); //$NON-NLS-1$      
		        if (keyStore != null)
		        {
		            // Used when javax.net.ssl.keyStorePassword is unset. The same password opens
		            // both the store and its keys.
		            char [] password = "".toCharArray(); //$NON-NLS-1$
		            String passwordProp = System.getProperty("javax.net.ssl.keyStorePassword"); //$NON-NLS-1$
		            if (passwordProp != null)
		            {
		                password = passwordProp.toCharArray();
		            }

		            // Try to load keystore from javax.net.ssl.keyStore
		            KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509"); //$NON-NLS-1$
		            // The store type is JKS unless javax.net.ssl.keyStoreType names another.
		            String storeTypeProp = System.getProperty("javax.net.ssl.keyStoreType"); //$NON-NLS-1$
		            String storeType = ((storeTypeProp == null) ? "JKS" : storeTypeProp); //$NON-NLS-1$
		            KeyStore ks = KeyStore.getInstance(storeType);
		            FileInputStream fis = new FileInputStream(keyStore);
		            ks.load(fis, password);
		            factory.init(ks, password);
		            keyManagers = factory.getKeyManagers();
		        }
		        context.init(keyManagers, trustManagers, null);
				// A failure before this line leaves the client's socket factory unchanged,
				// although delegate may already be set.
				HttpURLConnection.setDefaultSSLSocketFactory( context.getSocketFactory() );

        	} catch (Throwable T) { T.printStackTrace(); }

        }

        /**
         * Called to verify the host name
         * 
         * @param host
         *            the host
         * @param session
         *            the SSL session
         */
        public boolean verify(String host, SSLSession session)
        {
        	boolean return_code;

        	// The delegate is fixed at construction, while the default verifier is looked up on
        	// each call.
        	if (delegate!=null)
        	{
        		return_code = delegate.verify(host, session);
        	}
        	else
        	{
        		return_code = HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
        	}

        	return return_code;
        }

    }

    public static class fSecurityProvider extends Provider
    {

		private final fOaklandURLHandler handler;


        /**
         * Constructor
         * 
         */
        public fSecurityProvider(fOaklandURLHandler h)
        {
            // The provider is named my-Channels, version 3.0. Its single entry maps the MD4
            // message digest to a class name, which the security framework loads when MD4 is
            // requested.
            super("my-Channels", 3.0, //$NON-NLS-1$
                            "my-channels MD4 implementation"); //$NON-NLS-1$

            this.handler = h;

            super.put("MessageDigest.MD4", "com.zalvavio.foundation.drivers.jdk.MD4Digest"); //$NON-NLS-1$ //$NON-NLS-2$

        }

    }
}
