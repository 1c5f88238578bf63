/*
 * Wraps a connected TCP socket as a ChannelDriver and hands out the socket's own streams with no
 * buffering of its own. The socket is either passed in already connected or created by the
 * protocol handler's "SOCKET" invoke. Both constructors then run configureSocket to set options
 * and capture the streams. Host and local names are built from the socket on first use, and
 * release lets the base class release before the socket is closed.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.Logger;
import com.zalvavio.foundation.ProtocolHandler;
import com.zalvavio.foundation.SimpleAuthenticator;
import com.zalvavio.foundation.base.FoundationException;
import com.zalvavio.foundation.drivers.jdk.JdkCompatibility;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class NspDriver extends ChannelDriver 
{   
    /**
     * Protected so NspsDriver can pass it to its handler and close it itself.
     */
    protected java.net.Socket socket = null;
    
    private OutputStream obos = null;
    private InputStream ibis = null;
    
    /**
     * Any failure to get the socket's streams in configureSocket propagates out of this
     * constructor.
     */
    public NspDriver(Socket socket, ProtocolHandler manager) throws Exception
    {
        super(manager);
        
        this.socket = socket;
        driverType = "nsp";
        configureSocket();
    }

    public boolean isOpen()
    {
    	return socket.isConnected() && !socket.isClosed();
    }

    /**
     * The handler's invoke creates the socket, so a failed connect surfaces here as an exception;
     * DriverFactory catches it and moves on to the next endpoint.
     */
    public NspDriver(String host, int port, ProtocolHandler manager) throws Exception
    {
        super(manager);
        
        this.socket = (java.net.Socket)manager.invoke("SOCKET", new Object[]{ host, new Integer(port) });
        driverType = "nsp";
        configureSocket();
    }
    
    /**
     * Option failures are swallowed because they only tune the socket, but the stream lookups sit
     * outside the try, so their failures still fail construction.
     */
    private void configureSocket() throws Exception
    {
        try
        {            
            socket.setTcpNoDelay(true);
            // With the flag false the linger value is ignored, so close returns immediately.
            socket.setSoLinger(false, 100);

            if (!fEnvironment.isMSJVM())
            {
                JdkCompatibility.enableKeepAlive(socket);
            }
        }
        catch(Exception ex)
        {
        }
        
        ibis = socket.getInputStream();
        obos = socket.getOutputStream();
        state = 1;
    }
        
    public Object getProperty(String name)
    {
        if (name.equalsIgnoreCase("Socket"))
        {
            return socket;
        }
        
        return null;
    }
    
    public String getHost()
    {
        if (name == null)
        {
            name = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        }
        
        return name;
    }

    public String getLocalName()
    {
        // Cached like getHost, but pairs the peer's address with this side's local port.
        if (originalName == null)
        {
            originalName = socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort();
        }
        
        return originalName;
    }

    public int getRemotePort()
    {
    	return socket.getPort();
    }

	public void onEvent(String realm, Object[] argv) throws FoundationException
	{
		if (manager instanceof SimpleAuthenticator)
		{
			SimpleAuthenticator sm = (SimpleAuthenticator)manager;
			sm.setServerIp(realm, argv);
			setSubject(sm.getInfo());
		}						
	}

    /**
     * Reports the socket's read timeout in milliseconds, or 0 if it cannot be read.
     */
    public int getBufferSize()
    {
    	try 
    	{
			return socket.getSoTimeout();
		} 
    	catch (Exception e) 
    	{
		}
    	
    	return 0;
    }

    public void setCapacity(int capacity)
    {
    	try 
    	{
			socket.setSoTimeout(capacity);
		}
    	catch (Exception e) 
    	{
    		Logger.defaultLogger.writeEntry(Logger.FAILURE, e);
		}
    	
    }

    public Endpoint getAddress()
    {
    	String host = null;
		int port = 0;
		int type = 0;
		
		// When enabled, a reverse lookup supplies a host name, falling back to the numeric address
		// if it throws; otherwise the numeric address is used directly.
		if ( Endpoint.enabled )
		{
	    	try 
	    	{
	    		host = socket.getInetAddress().getHostName();
	    	}
	    	catch (Exception e) 
	    	{
	    		host = socket.getInetAddress().getHostAddress();
			}
		}
		else
		{
    		host = socket.getInetAddress().getHostAddress();
		}
    	
    	try 
    	{
			// The local port is reported, and port or type stays 0 if its call throws.
			port = socket.getLocalPort();
			type = Endpoint.protocolIndex(protocolName());
		}
    	catch (Exception e) 
    	{
		}
    	    	
    	return(new Endpoint(type, host, port, ""));
    }

    public void authenticate() throws IOException, FoundationException
    {
        super.authenticate();        
        
        
        if (Logger.getLevel() <= 0)
            Logger.defaultLogger.writeEntry(Logger.SUCCESS, "Protocol: NSP: " + getHost() + " connected.");     
    }

    public InputStream getInputStream() throws IOException
    {
        return ibis;
    }

    public OutputStream getOutputStream() throws IOException
    {
        return obos;
    }
    
    public void release() throws IOException, FoundationException
    {
        super.release();
        try 
        {
			socket.setSoLinger(false, 10);
		}
        catch (Exception e) 
        {
		}
        socket.close();

        if (Logger.getLevel() <= 0)
            Logger.defaultLogger.writeEntry(Logger.SUCCESS, "Protocol: NSP: " + getHost() + " disconnected.");

    }

}
