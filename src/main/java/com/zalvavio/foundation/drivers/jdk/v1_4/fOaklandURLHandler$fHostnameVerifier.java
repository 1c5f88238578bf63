package com.zalvavio.foundation.drivers.jdk.v1_4;

import com.oaklandsw.http.HostnameVerifier;
import com.oaklandsw.http.HttpURLConnection;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import sun.plugin.security.CertificateHostnameVerifier;
import sun.plugin.security.X509PluginTrustManager;

/**
 * Hostname check for the HTTP client: uses the plugin verifier inside applets, otherwise the JSSE
 * default verifier.
 */
public class fOaklandURLHandler$fHostnameVerifier implements HostnameVerifier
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
    public fOaklandURLHandler$fHostnameVerifier(fOaklandURLHandler h)
    {
    	
    	this.handler = h;
    	
    	// Outside an applet nothing is installed and delegate stays null.
    	if (fEnvironment.isAnApplet())
        try
    	{
	        // Assigned first, so the plugin verifier is still used if the SSL setup below fails.
	        delegate = new CertificateHostnameVerifier();
	        
	        SSLContext context = SSLContext.getInstance("SSL"); //$NON-NLS-1$
	        X509PluginTrustManager trustManager = new X509PluginTrustManager();
	        TrustManager[] trustManagers = new TrustManager[] { trustManager };
	        KeyManager[] keyManagers = null;
	
	        // Client keys are loaded only when javax.net.ssl.keyStore is set; otherwise the
	        // context gets no key managers.
	        String keyStore = System.getProperty("javax.net.ssl.keyStore"); //$NON-NLS-1$      
	        if (keyStore != null)
	        {
	            // Replaced when javax.net.ssl.keyStorePassword is set. The same password opens the
	            // store and unlocks its keys.
	            char [] password = "".toCharArray(); //$NON-NLS-1$
	            String passwordProp = System.getProperty("javax.net.ssl.keyStorePassword"); //$NON-NLS-1$
	            if (passwordProp != null)
	            {
	                password = passwordProp.toCharArray();
	            }
	
	            // Try to load keystore from javax.net.ssl.keyStore
	            KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509"); //$NON-NLS-1$
	            String storeTypeProp = System.getProperty("javax.net.ssl.keyStoreType"); //$NON-NLS-1$
	            // Store type defaults to JKS when javax.net.ssl.keyStoreType is unset.
	            String storeType = ((storeTypeProp == null) ? "JKS" : storeTypeProp); //$NON-NLS-1$
	            KeyStore ks = KeyStore.getInstance(storeType);
	            FileInputStream fis = new FileInputStream(keyStore);
	            ks.load(fis, password);
	            factory.init(ks, password);
	            keyManagers = factory.getKeyManagers();
	        }
	        // A null random source lets the SSLContext use its default SecureRandom.
	        context.init(keyManagers, trustManagers, null);
			// Reached only if every step above succeeded; any failure leaves the client's default
			// socket factory unchanged.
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

    	// delegate is null outside applets, or when the plugin verifier could not be created.
    	if (delegate!=null)
    	{
    		return_code = delegate.verify(host, session);
    	}
    	else
    	{
    		// The JSSE default is read on every call, so later changes to it take effect.
    		return_code = HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
    	}

    	return return_code;
    }

}
