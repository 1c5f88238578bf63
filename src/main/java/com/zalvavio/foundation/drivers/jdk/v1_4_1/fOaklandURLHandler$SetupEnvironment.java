package com.zalvavio.foundation.drivers.jdk.v1_4_1;

import com.oaklandsw.http.HostnameVerifier;
import com.oaklandsw.http.HttpURLConnection;
import com.zalvavio.foundation.Logger;
import com.zalvavio.foundation.utils.fEnvironment;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Security;
import java.util.StringTokenizer;

/**
 * Performs one-time global setup for the HTTP client as soon as it is constructed.
 */
public class fOaklandURLHandler$SetupEnvironment implements PrivilegedAction
{
    private final fOaklandURLHandler handler;
    
    public fOaklandURLHandler$SetupEnvironment(fOaklandURLHandler h)
    {
    	this.handler = h;
        // All the work happens here in the constructor; callers discard the instance.
        AccessController.doPrivileged(this);
    }

    /**
     * Installs the hostname verifier, the MD4 provider, the proxy settings and, on Windows, the NTLM domain
     */
    public Object run()
    {
    	
    	// Each step has its own catch, so one failing step does not skip the later ones.
    	try
    	{
			HostnameVerifier v = new fOaklandURLHandler$fHostnameVerifier(handler);
	        HttpURLConnection.setDefaultHostnameVerifier(v);
    	} catch (Throwable TT) { TT.printStackTrace(); }

        try
        {
            // Registers the MD4 digest provider. A failure is logged at level 6 and setup
            // continues.
            Security.addProvider(new fOaklandURLHandler$fSecurityProvider(handler));
        } catch (Throwable t)
        {
            t.printStackTrace();
            Logger.log(6, "Unable to set MD4 Digest, required for NTLM authentication with ISA servers"); //$NON-NLS-1$
        }

    	try
    	{

        configureProxy();
    	} catch (Throwable TT){ TT.printStackTrace(); }
        // Define System Property for Domain
        String osName = System.getProperty("os.name");
        // Case-insensitive prefix match, e.g. "Windows XP". The domain is set only on Windows, and
        // it is null when the property is absent.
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
        // -1 means no port; the proxy is applied only when both a host and a port were found.
        int port = -1;
    	
    	try
    	{
	        // Get the system property
	        String property = System.getProperty("javaplugin.proxy.config.list");
	        if ((property != null) && (!"".equals(property)))
	        {
	            StringTokenizer t = new StringTokenizer(property, ";,");
	            // More than one token means a list of scheme=host:port entries; otherwise the
	            // whole value is read as host:port.
	            if (t.countTokens() > 1)
	            {
	                while (t.hasMoreTokens())
	                {
	                    String s = t.nextToken();
	                    // Every entry starting with "http", including "https", is parsed and the
	                    // last one wins. "http=p1:8080;https=p2:443" ends with host p2, port 443.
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
	                // "proxy:8080" gives host "proxy" and port 8080.
	                t = new StringTokenizer(property, ":");
	                host = t.nextToken();
	                port = Integer.parseInt(t.nextToken());
	            }
	
	        }
    	} catch (Throwable TT) { TT.printStackTrace(); }

        // The fallback is used only outside applets and only when the plugin list produced no
        // host.
        if (host == null && !fEnvironment.isAnApplet())
        {
            host = fEnvironment.getProxyHost();
            port = fEnvironment.getProxyPort();
        }

        if (host != null && port != -1)
        {
            HttpURLConnection.setProxyHost(host);
            HttpURLConnection.setProxyPort(port);
        }
    }

}
