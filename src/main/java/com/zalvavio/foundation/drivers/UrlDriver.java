/*
 * Implements a ChannelDriver over HTTP. The constructor runs a handshake on one connection to get
 * a session cookie and a long-lived response stream, which serves as the input side. Outgoing
 * bytes collect in a buffer until sendRequest posts them on a fresh connection tagged with the
 * cookie. It retries the whole post, and postBytes retries the connect step inside each post. A
 * failed send releases the driver, and isOpen is true only while a handshake stream exists and
 * release has not run.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.Logger;
import com.zalvavio.foundation.ProtocolHandler;
import com.zalvavio.foundation.SimpleAuthenticator;
import com.zalvavio.foundation.SslAuthenticator;
import com.zalvavio.foundation.base.Clock;
import com.zalvavio.foundation.base.FoundationException;
import com.zalvavio.foundation.drivers.jdk.ConnectionHandler;
import com.zalvavio.foundation.drivers.jdk.HttpResponse;
import com.zalvavio.foundation.drivers.jdk.JdkCompatibility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * The UrlDriver is a ChannelDriver which uses HTTP protocol to communicate with the remote server.
 * <P>
 * Each time a write is requested on the driver it is buffered and sent to the remote server when the
 * request is sent.
 */
public class UrlDriver extends ChannelDriver
{
	/**
	 * Appended to the page, e.g. page "/app" gives
	 * "/app/com.zalvavio.foundation.drivers.servlets.fServletProxy".
	 */
	private static String servletPath = "/com.zalvavio.foundation.drivers.servlets.fServletProxy";
    private static String contentTypeHeader = "Content-type";
    private static String contentType = "text/html";
    private static String contentLengthHeader = "Content-Length";
    private static String connectionTypeHeader = "Connection-Type";
    private static String requestPrefix = "Request:";
    /**
     * The handshake connection, kept so its response stream can serve reads and so release can
     * disconnect it.
     */
    private ConnectionHandler connection = null;
    private String path = null;

    /**
     * Maximum number of retry attempts when trying to open the request stream
     */
    public static int maxRetries = 6;
    
    /**
     * Delay between retry when trying to send a request (msec)
     */
    public static int retryDelay = 500;
    
    /**
     * TimeOut of request (msec)
     */
    public static int timeout = 120000;
    
    
    /**
     * Get the Content type header
     */
    public static String getContentType()
    {
    	return(contentType);
    }

    /**
     * Set the Content type header
     * <P>
     * The default value for this the Content type header is "text/html"
     */
    public static void setContentType(String content)
    {
    	// The field is static, so the change applies to every later post from every UrlDriver.
    	contentType = content;
    }
	
    /**
     * Collects bytes from the write methods until sendRequest posts the contents and resets it.
     */
    private ByteArrayOutputStream requestBuffer;
    /**
     * The output stream handed to callers; it is built around this driver rather than around
     * requestBuffer.
     */
    private OutputStream obos;
    private URL requestUrl;
    /**
     * Session cookie from the handshake, attached to every post.
     */
    private String cookie = null;
    private InputStream stream = null;
    private boolean secure = false;
    private boolean released = false;

    /**
     * Creates a new UrlDriver instance 
     * <p>
     * Attempts to connect to a specified page on the remote server. 
     * The URL is formed of the following parts http://server:port/path followed by the servlet proxy path
     *
     * @param host the IP address or hostname of the remote server
     * @param port the port used to connect to the remote server
     * @param page the page / servlet context name
     * @param manager the ProtocolHandler to use for authentication
     * @param secure whether https is used
     * @exception FoundationException thrown if the connection object could not be configured
     */
    public UrlDriver(String host, int port, String page, ProtocolHandler manager, boolean secure) throws FoundationException
    {
        super(manager);
        
        this.secure = secure;        
        requestBuffer = new ByteArrayOutputStream();
        obos = new ThresholdOutputStream(this);
        path = page;
        super.setName("Not Connected");
        
        // Secure mode switches the scheme to https and the driver type to nhps; otherwise they are
        // http and nhp.
        String prot = "http";        
        driverType = "nhp";

        if (secure)
        {
        	prot = "https";
            driverType = "nhps";
        }

        if (Logger.isLoggable(Logger.INFORMATIVE))
        {        	
        	debug("URL Driver initialisation started: Protocol : " + driverType + " Server : " + host + " Port : " + port);
        }

		try
		{
			URL url = null;
			
			// Two separate invokes build url, used for the session handshake, and requestUrl, used for each
			// posted request.
			if (manager instanceof SimpleAuthenticator)
			{
				url = (URL)manager.invoke("URL", new Object[]{prot, host, new Integer(port), path + servletPath});
				requestUrl = (URL)manager.invoke("URL", new Object[]{prot, host, new Integer(port), path + servletPath});
			}
			else
			{
				// Both branches give url and requestUrl the same scheme, host, port and path, so
				// the handshake and later posts reach the same address.
				url = new URL (prot, host, port, path + servletPath);
				requestUrl = new URL (prot, host, port, path + servletPath);
			}
			if (Logger.isLoggable(Logger.INFORMATIVE))
				ChannelDriver.debug("URL Driver configuring remote connection object");
			connection = JdkCompatibility.createHandler(url);
			// Marks the handshake as a connect request, unlike the Request-prefixed header value
			// sent with each post.
			connection.setHeader(connectionTypeHeader, "Connect"); 
			connection.setDoOutput(true); 

			connection.setAllowUserInteraction(false);
			connection.setTimeout(timeout);
		}
		catch (Exception ex)
		{
			Logger.defaultLogger.writeEntry(Logger.FAILURE, ex);
			// Setup errors are logged and replaced with a generic FoundationException, so the
			// original cause appears only in the log.
			throw new FoundationException("Driver failure");
		}
        
        try
        {
        	long time1 = Clock.now();        	
        	// Handshake failures are logged but not rethrown, so the driver is still built with
        	// stream null, isOpen false and the name "Not Connected".
        	openSession();    
        	if (Logger.isLoggable(Logger.INFORMATIVE))
        		debug("URL Driver time taken to establish physical connection with host " + (Clock.now()-time1) + "ms, Cookie=" + cookie);
            // The cookie becomes both the host name and the local name, which getHost and
            // getLocalName return.
            super.setName(cookie);
            originalName = cookie;
        }
        catch(Exception ex)             
        {
            Logger.defaultLogger.writeEntry(Logger.FAILURE, ex);
        }        
    }
    
    public boolean isOpen()
    {
    	// released is set at the start of release, so this returns false from then on, even if the
    	// rest of release throws.
    	return stream != null && !released;
    }

	public int getRemotePort()
	{
		return 0;
	}

    public int getBufferSize()
    {
	    return 0;
    }

    public Endpoint getAddress()
    {
    	if ( address == null )
    	{
        	String host = null;
    		int port = 0;
    		// Computed once from requestUrl and cached; type stays 1 if protocolIndex throws.
    		int type = 1;
    		try 
    		{
    			host = requestUrl.getHost();
    		}
    		catch (Exception e) 
    		{
    		}
    		try 
    		{
    			port = requestUrl.getPort();
    			type = Endpoint.protocolIndex(protocolName());
    		}
    		catch (Exception e) 
    		{
    		}
    			    	
    		address = new Endpoint(type, host, port, "");
    	}
    	
    	return(address);
    }

    public void setCapacity(int capacity)
    {
    }

	public void onEvent(String realm, Object[] argv) throws FoundationException
	{
		// The two checks are independent, so a handler that matches both types sets the subject
		// twice, and the SSL result is kept.
		if (manager instanceof SimpleAuthenticator)
		{
			SimpleAuthenticator sm = (SimpleAuthenticator)manager;
			sm.setServerIp(realm, argv);
			setSubject(sm.getInfo());
		}
		
		if (manager instanceof SslAuthenticator)
		{
			SslAuthenticator sm = (SslAuthenticator)manager;
			sm.setServerIp(realm, argv);
			setSubject(sm.getInfo());
		}
	}

    public void authenticate() throws IOException, FoundationException
    {
        super.authenticate();
                    
        String prot = "NHP";
        
        if (secure)
        {
            prot = "NHPS";                
        }
        
        // Runs only after the base authenticate succeeds; if it throws, this line is skipped.
        Logger.defaultLogger.writeEntry(Logger.INFORMATIVE, prot + " User " + getSubject() + " logged in.");        
    }

    public InputStream getInputStream() throws IOException
    {
        return stream;
    }

    public OutputStream getOutputStream() throws IOException
    {    
        return obos;
    }
    
    public String getHost()
    {
        return name;
    }
    
    public String getLocalName()
    {
        return originalName;
    }

	public int getState()
	{
	    return 10;
	}

    public void release() throws IOException, FoundationException
    {
    	if (Logger.isLoggable(Logger.INFORMATIVE))
    		ChannelDriver.debug("URL Driver close() requested");
    	
        // Set first so isOpen reports false before the disconnect starts.
        released = true;
        if (connection != null)
        {
            connection.disconnect();
            Logger.defaultLogger.writeEntry(Logger.SUCCESS, "fURLDriver : closed httpURLConnection, client will now reconnect");
        }
            
        super.release();
        // Closing a ByteArrayOutputStream has no effect, so later writes still land in the buffer.
        requestBuffer.close();
        
        String prot = "NHP";
        
        if (secure)
        {
            prot = "NHPS";                
        }
        
        Logger.defaultLogger.writeEntry(Logger.INFORMATIVE,
                                        prot + " User " + getSubject() + " logged out.");
		
    }

    public void openSession() throws IOException
    {
		connection.flush();
        
        cookie = connection.getHeader("SessionId");

        // A missing SessionId header ends the handshake with an IOException, and the first header
        // line is logged to show what came back instead.
        if (cookie == null)        
        {
        	String s = "";
        	try
        	{
        		s = connection.getHeaderAt(0);
        	}
        	catch(Exception e)
        	{
        		Logger.defaultLogger.writeEntry(Logger.AUDIT, ".getHeaderField caused an exception");
        		s = "[unknown - null returned]";
        	}
        	if (s == null)
        	{
        		Logger.defaultLogger.writeEntry(Logger.AUDIT, "fURLDriver: response is null");
        		s = "[unknown - null returned]";
        	}
        	Logger.defaultLogger.writeEntry(Logger.SUCCESS, "fURLDriver: Could not establish session cookie:" + s);
            throw new IOException("Could not establish session cookie");
        }
                
        cookie = cookie.trim();

        // A cookie with several ';'-separated parts is narrowed to the first part that starts with
        // the expected literal prefix. For example, "p1;p2", where only p2 has the prefix, keeps
        // "p2". If no part matches, the handshake fails.
        if (cookie.indexOf(";")!=-1)
        {
        	Logger.defaultLogger.writeEntry(Logger.AUDIT,"HTTPD: Parsing Cookie string for Nirvana Cookie");

        	StringTokenizer st = new StringTokenizer(cookie,";");

        	boolean found = false;
        	while ((!found) && (st.hasMoreElements()))
        	{
        		String c = st.nextElement().toString();
        		if (c.startsWith("nirvana"))
        		{
        			cookie = c;
        			found=true;
        		}
        	}

        	if (!found)
        	{
        		String s = "";
        		try
        		{
        			s = connection.getHeaderAt(0);
        		}
        		catch(Exception e)
        		{
        			Logger.defaultLogger.writeEntry(Logger.AUDIT, ".getHeaderField caused an exception");
        			s = "[unknown - null returned]";
        		}
        		if (s == null)
        		{
        			Logger.defaultLogger.writeEntry(Logger.AUDIT, "fURLDriver: response is null");
        			s = "[unknown - null returned]";
        		}
        		Logger.defaultLogger.writeEntry(Logger.AUDIT, "fURLDriver: Could not establish session cookie:" + s);
        		throw new IOException("Could not establish session cookie");
        	}
        }

	    Logger.defaultLogger.writeEntry(Logger.SUCCESS, "fURLDriver: Established connection with server, Cookie = " + cookie);
        
	    /*
	     * Read an initial byte from the server.
	     */                
        stream = connection.getInputStream();
        // read blocks until the server sends a byte or ends the stream, and the value is
        // discarded; stream is already assigned before this read.
        stream.read();	    
    }

   /**
     * Sends the buffered request to the server, trying up to three times
     * 
     * @exception IOException thrown if the request could not be sent, the driver is then released
     */
    protected void sendRequest() throws IOException, FoundationException
    {
		// Up to three posts are made, and attempts rises on a false result or any throwable. For
		// example, two timeouts followed by a 200 reply succeed on the third try.
		int attempts = 0;
    	boolean failed = true;
    	    	
    	byte[] payload = requestBuffer.toByteArray();
        
        if (Logger.isLoggable(Logger.INFORMATIVE))
        	debug("URL Driver sending request to server, with " + payload.length + " bytes");	                	        
        
        
        // beginRequest and endRequest bracket the retries on the handshake connection, and
        // endRequest runs even when every attempt failed, since the loop catches everything.
        connection.beginRequest();
                
        while ((attempts < 3) && (failed))            
        {            
            try
            {    
                failed = !postBytes(payload);
                
                if (failed)
                {
                    attempts++;                    
                }
            }
            catch (Throwable ex)            
            { 
                Logger.defaultLogger.writeEntry(Logger.INFORMATIVE, "fURLDriver: Request caused an exception" + ex.getMessage());
                attempts++;
            }            
        }
        
        connection.endRequest();
        
        if (Logger.isLoggable(Logger.INFORMATIVE))
        	ChannelDriver.debug("URL Driver completed request");
                
        // The buffer is cleared whether or not the post worked, so a failed payload is dropped
        // rather than resent.
        requestBuffer.reset();
                
        if (failed)
        {
        	// After three failures the whole driver is released before the caller sees the
        	// IOException.
        	release();
        	throw new IOException("Session has been reset");
        }    	
    }
    
    protected boolean postBytes(byte[] payload) throws Exception
    {
        // Each post builds a new handler on requestUrl instead of reusing the handshake
        // connection.
        ConnectionHandler conn = JdkCompatibility.createHandler(requestUrl);        
    	conn.setTimeout(timeout);       
        
        conn.setHeader(contentTypeHeader, contentType);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        
        // The content length is only set on non-secure connections
        if (!secure)
        { 	
        	conn.setHeader(contentLengthHeader, Integer.toString(payload.length));
        }
        
        // Identifies the session to the server; for example, cookie "abc" gives the header value
        // "Request:abc".
        conn.setHeader(connectionTypeHeader, requestPrefix + cookie);
                    
        OutputStream os = null;
        
        int loop = 0;
    	// Only ConnectException is retried, with a sleep of retryDelay ms after each failure. With
    	// the defaults, the seventh failure gives up after 7 × 500 = 3500 ms of sleeping. Any
    	// other exception disconnects and rethrows at once.
    	while (os == null)
    	{
    		try
    		{
    			os = conn.getOutputStream();
    		}
    		catch (ConnectException ce)
    		{
    			loop++;	
    			try 
    			{
    				Thread.sleep(retryDelay);
    			}
    			catch (Exception e) 
    			{
    			}

    			if (loop > maxRetries)
    			{
    				if (Logger.isLoggable(Logger.INFORMATIVE))
    					ChannelDriver.debug("URL Driver unable to establish link with server " + loop + " times, aborting request, will result in loss of connection");

    				// Every failure exit from here on calls conn.disconnect() on this handler before
    				// rethrowing, as the success path does after reading the reply.
    				conn.disconnect();

    				throw(ce);
    			}
    			else
    			{
    				if (Logger.isLoggable(Logger.INFORMATIVE))
    					ChannelDriver.debug("URL Driver unable to establish link with server " + loop + " times, retrying");
    			}    			
    		}
    		catch (Exception e) 
    		{
    			if (Logger.isLoggable(Logger.INFORMATIVE))
    				ChannelDriver.debug("URL Driver failed to connect due to " + e.getClass().toString() + " Exception thrown with message : " + e.getMessage());

    			conn.disconnect();    			
    			
    			throw(e);
    		}
    	}
    	
        try
    	{
        	// An IOException while writing the payload is not retried here, but it counts as one
        	// attempt in sendRequest.
        	os.write(payload,0,payload.length);
        	os.flush();
        	os.close();
    	}
    	catch (IOException e)
    	{
    		if (Logger.isLoggable(Logger.INFORMATIVE))
    			ChannelDriver.debug("URL Driver failed to connect due to " + e.getClass().toString() + " Exception thrown with message : " + e.getMessage());

    		conn.disconnect();
    		
    		throw(e);
    	}
    	
    	int attempts = 0;
    	
    	// flush is tried up to three times. Setting attempts to 5 ends the loop on success, and
    	// the third failure disconnects and rethrows.
    	while (attempts < 3)
    	{
    		try
    		{
    			conn.flush();
    			attempts = 5;
    		}
    		catch (Exception e)
    		{
				attempts++;
    			if (attempts == 3)
    			{
    				conn.disconnect();
    				throw(e);
    			}
				
    		}
    	}
    	
        // The reply is read before disconnecting. Only HTTP_OK counts as success; any other status
        // returns false, and sendRequest retries.
        HttpResponse rep = conn.getReply();
        
        conn.disconnect();
        if (Logger.isLoggable(Logger.INFORMATIVE))
        	ChannelDriver.debug("URL Driver received " + rep.getStatusCode() + " code from server");  
        
        return(rep.getStatusCode() == HttpResponse.HTTP_OK);    	        
    }
    
    /**
     * Writes only append to requestBuffer; nothing reaches the network until sendRequest runs.
     */
    protected void write(byte[] bytes, int offset, int length) throws IOException
    {
        requestBuffer.write(bytes, offset, length);
    }

    protected void write(byte[] bytes) throws IOException
	{
    	requestBuffer.write(bytes);
	}


    /**
     * Writes a byte into the internal buffer that will be sent to the server with the next request
     */
    protected void writeByte(int value) throws IOException
    {
        requestBuffer.write(value);
    }
}
