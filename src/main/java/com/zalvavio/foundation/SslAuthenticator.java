/*
 * TLS counterpart of SimpleAuthenticator. invoke with SOCKET opens an SSLSocket from the default
 * factory with HTTPS endpoint identification, checks the validity dates of the last certificate in
 * the peer chain, and returns the socket, or logs the failure and returns null. The no-argument
 * and String constructors build the identity user@host from the login name and local host name.
 * open sends that identity, flushes, and reads a BooleanValue reply. setServerIp can replace the
 * identity once.
 */
package com.zalvavio.foundation;

import com.zalvavio.foundation.base.FoundationException;
import com.zalvavio.foundation.drivers.ChannelDriver;
import com.zalvavio.foundation.utils.fEnvironment;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SslAuthenticator extends ProtocolFactory
{
	public static SocketConnector socketConnector = null;
	
	private String userName=null;
	private int ipChangeCount=0;
	private String localAddress=null;
	

	public SslAuthenticator()
	{
		super();

		// Builds the identity at once, so for these constructors getInfo is never null and
		// initLocalIdentity in open does nothing.
		this.initIdentity();
	}

	public SslAuthenticator(String user)
	{
		super();

		// A null user leaves userName null so that initIdentity picks the default.
		if (user != null)
		{
			this.userName = user;
		}
		this.initIdentity();
	}

 	public SslAuthenticator(CompositeName identity)
 	{
 		super(identity);

 	}

 	public CompositeName createInfo(Object[] params)
	{
		return null;
	}


	public Object invoke(String method, Object[] params)
	{
		Object result = null;

		if (method.equalsIgnoreCase("SOCKET"))
		{
			try
			{
				
				String server = (String)params[0];
				Integer port = (Integer)params[1];
		
				// getDefault uses the JVM's default SSL context, which holds its default key and
				// trust settings.
				SocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
				SSLSocket s = null;
				if(socketConnector!=null){
					// Created unconnected so that the connector can make the connection.
					s = (SSLSocket)factory.createSocket();
					socketConnector.connect(s, server, port);
				}
				else{
					s = (SSLSocket)factory.createSocket(server, port.intValue());
				}
				// The handshake checks that the server's certificate names the host connected to.
				SSLParameters sslParams = s.getSSLParameters();
				// This must be applied before getSession, which runs the handshake if it has not
				// yet happened.
				sslParams.setEndpointIdentificationAlgorithm("HTTPS");
				s.setSSLParameters(sslParams);
				SSLSession session;
				Throwable except = null;

				session = s.getSession();

				try
				{
					Certificate [] chain = session.getPeerCertificates();
					
					// getPeerCertificates lists the peer's own certificate first, so this takes
					// the last one in the chain. Only its validity dates are checked.
					X509Certificate cert = (X509Certificate)chain[chain.length - 1];
					cert.checkValidity();
				
				}catch (Exception e)
				{
					except = e;
					
					
					// A ClassNotFoundException lets the socket be returned anyway. Any other
					// exception reaches the outer catch, which logs it and returns null.
					if (!(except instanceof java.lang.ClassNotFoundException))
					{
						
						throw e;
					}
				}
				// Disables Nagle batching; a timeout of 0 means reads wait with no time limit.
				s.setTcpNoDelay(true);
				s.setSoTimeout(0);
				result = s;

			}catch (Exception e)
			{
				Logger.defaultLogger.writeEntry(Logger.FAILURE,e);
				result = null;
			}
		}
		return result;
	}

	public void close(ChannelDriver driver) throws FoundationException
	{

	}

	
	public Activatable open(ChannelDriver driver) throws FoundationException
	{
		Activatable result = null;

		try
		{
			initLocalIdentity();
			
			EncodingOutputStream eos = new EncodingOutputStream(driver.getOutputStream());
			if (Logger.isLoggable(Logger.SUCCESS))
			{
				Logger.defaultLogger.writeEntry(Logger.SUCCESS,"Security: Sending subject request to the server");
			}
			this.getInfo().writeTo(eos);
			// Without this flush, the identity could stay in the buffer while the read below waits
			// for a reply.
			eos.flush();
			BinaryReader br = new BinaryReader(driver.getInputStream());
			BooleanValue bv = new BooleanValue();

			bv.readFrom(br);
			result = bv;

		}catch (Exception se)
		{
			throw new FoundationException("Exception occured while trying to authenticate with the channel server: " + se.toString());
		}
		return result;
	}

	public void setServerIp(String method,Object[] params) throws FoundationException
	{

		// Unlike SimpleAuthenticator, the old user is dropped. Each existing part becomes
		// params[1]@params[0]: two parts with params {"hostB","x"} give two entries of x@hostB.
		if(method.equalsIgnoreCase("SERVERIP")){
			
			if(ipChangeCount>0){
				throw new FoundationException("IP address already changed!");	
			}
			
			Vector parts=getInfo().getParts();
			RangeVector equivalent = new RangeVector();

			for (int counter = 0; counter < parts.size(); counter++)
			{
				String serverAddress=(String)params[0];
				String cn=(String)params[1];
				localAddress=serverAddress;
				String newKey=cn+"@"+serverAddress;  
				equivalent.add(new NameKey(newKey));
			}
			setInfo(new CompositeName(equivalent, getInfo().getProperties(),getInfo().getExtraParts()));	
			ipChangeCount++;
		}
	}

	protected void init()
	{
		if (getInfo() != null)
		{
			return;
		}
	}

    protected void initIdentity()
    {
		// In an applet the user is anonymous; otherwise it is user.name, or anonymous when that
		// property is null.
		if (userName==null){
			boolean isanapplet = fEnvironment.isAnApplet();
			userName="anonymous";
			if (!isanapplet){
				userName=(System.getProperty("user.name")!=null)?System.getProperty("user.name"):"anonymous";

			}
		}
        boolean isanapplet = fEnvironment.isAnApplet();
        String address = null;
        if (isanapplet)
        {
            address = "UnknownAddress";
        }else
        {
        	try
        	{
        		InetAddress add = InetAddress.getLocalHost();
        		// getHostName does a reverse lookup of the numeric local address to get a host
        		// name.
        		address = InetAddress.getByName(add.getHostAddress()).getHostName();
        	}catch (UnknownHostException use)
        	{
        		// If the local host cannot be resolved, the numeric address is tried, and then the
        		// fixed text UnknownAddress.
        		try
        		{
        			address = InetAddress.getLocalHost().getHostAddress();
        		}catch (UnknownHostException uk)
        		{
        			address = "UnknownAddress";
        		}
        	}
        }

        NameKey key = new NameKey(userName + "@" + address);
        RangeVector v = new RangeVector();
        v.add(key);
        // Replaces any existing identity.
        setInfo(new CompositeName(v,null,null));
    }
 	
 	private void initLocalIdentity()
	{
		if (getInfo() != null)
			return;

		String address = null;
		
		// In this class only setServerIp assigns localAddress.
		address = this.localAddress;
		
		NameKey key = new NameKey(this.userName + "@" + address);
		RangeVector v = new RangeVector();
		v.add(key);

		setInfo(new CompositeName(v,null,null));
	}

}
