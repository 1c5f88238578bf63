package com.zalvavio.foundation.drivers.jdk.v1_4_1;

import com.oaklandsw.http.HttpURLConnection;
import com.oaklandsw.http.UserCredential;
import com.zalvavio.foundation.drivers.jdk.AbstractHttpHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * URL connection handler backed by the Oakland Software HTTP client.
 */

public class fOaklandURLHandler extends AbstractHttpHandler implements PrivilegedAction
{

    private URL url;

    /**
     * Static flag shared by all handlers. It is set before setup runs, so environment setup
     * happens at most once per class loading, and a failed setup is never retried.
     */
    private static boolean environmentReady = false;
	public static UserCredential defaultCredential;
	public static UserCredential proxyCredential3;

    /**
     * Default Constructor
     * 
     */
    public fOaklandURLHandler()
    {
    	try
    	{
	    	// Calling this forces the HTTP client class to load and initialise. Any Throwable is
	    	// printed and swallowed, so this constructor never fails.
	    	HttpURLConnection.getExplicitClose();
    	} catch (Throwable T) {T.printStackTrace();}
    }

    /**
     * Constructor
     * 
     * @param url
     *            the url to connect to
     */
    public fOaklandURLHandler(URL url) throws IOException
    {
        if (!environmentReady)
        {
            environmentReady = true;
            new fOaklandURLHandler$SetupEnvironment(this);
            configureHttpClient();
        }

        this.url = url;
        // This only creates the connection object; the network connect happens later, in flush
        // through run.
        this.connection = HttpURLConnection.openConnection(this.url);

    }

    /**
     * Connects in a privileged block, rethrowing any IOException raised
     * 
     */
    public void flush() throws IOException
    {

    	// run returns null on success or the caught IOException. Connecting inside doPrivileged
    	// uses this code's permissions rather than the caller's.
    	Object lResponse = AccessController.doPrivileged(this);
        if (lResponse != null)
        {
            if (lResponse instanceof IOException)
            {
                throw ((IOException) lResponse);
            } else
            {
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
	        	// Returned rather than thrown because PrivilegedAction.run cannot throw checked
	        	// exceptions; flush rethrows it.
	        	return T;
	        }
	    	
	        return null;
    }

    protected PasswordAuthentication requestPasswordAuthentication(String host, InetAddress addr, int port, String protocol, String prompt, String scheme)
    {
        // Credential lookup runs privileged so the Authenticator is not limited by the caller's
        // permissions.
        return ((PasswordAuthentication) AccessController.doPrivileged(new fOaklandURLHandler$SetAuthenticator(this, host, addr, port, protocol, prompt, scheme)));
    }

    /**
     * Set the NTLM domain to use
     * 
     * @param d
     *            the NTLM domain
     */
    static String setNtlmDomain(String d)
    {
        // Writes a static, so the domain applies to every handler; null is stored as given.
        defaultDomain = d;
        return d;
    }

}
