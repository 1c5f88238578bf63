/*
 * Plain-socket authenticator. invoke opens a TCP socket or builds a URL and records a local
 * address. open builds the identity user@address if none is set, writes it to the driver, flushes,
 * and reads back a BooleanValue as the server's answer. setServerIp can rewrite the address in
 * every identity part once. The default user is the user.name property, or anonymous in an applet
 * or when that property is missing or blank.
 */
package com.zalvavio.foundation;

import com.zalvavio.foundation.base.FoundationException;
import com.zalvavio.foundation.drivers.ChannelDriver;
import com.zalvavio.foundation.utils.fEnvironment;

import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

public class SimpleAuthenticator extends ProtocolFactory
{
	/**
	 * Static, so it applies to every instance. When it is set, sockets are created unconnected and
	 * connected through it.
	 */
	public static SocketConnector socketConnector = null;
	
	private String userName=null;
	private String localAddress=null;
	/**
	 * Lets setServerIp succeed only once per instance.
	 */
	private int ipChangeCount=0;
	
	// Default user name. Use the login user on desktop app and 'anonymous' for applets
	private static String defaultUser = null;

    public SimpleAuthenticator()
   	{
		super();
	}

	public SimpleAuthenticator(String user)
    {
        super();
		// A null user falls back to defaultUser from the static initializer.
		if(user!=null){
			this.userName=user;	
		}else{
			this.userName=defaultUser;	
		}
    }

 	public SimpleAuthenticator(CompositeName identity)
 	{
 		super(identity);

 	}
 	
	public CompositeName createInfo(Object[] params)
	{
		return null;
	}

	public void setServerIp(String method,Object[] params) throws FoundationException
	{

		if(method.equalsIgnoreCase("SERVERIP")){
			
			if(ipChangeCount>0){
				throw new FoundationException("IP address already changed!");	
			}
			
			// Needs an identity to be set already. Each part keeps its user up to the first '@'
			// and takes params[0] as its address: user1@hostA becomes user1@hostB. A part without
			// '@' makes substring throw.
			Vector parts=getInfo().getParts();
			RangeVector equivalent = new RangeVector();
			NameKey key = null;

			//Rebuild each name with the new server address
			for (int counter = 0; counter < parts.size(); counter++)
			{
				key = (NameKey) parts.elementAt(counter);
				String oldKey=key.getName();
				int atIndex=oldKey.indexOf("@");
				String user=oldKey.substring(0,atIndex);
				String serverAddress=(String)params[0];
				localAddress=serverAddress;
				String newKey=user+"@"+serverAddress;  
				equivalent.add(new NameKey(newKey));
			}
			// Properties and extra parts are carried over unchanged into the new identity.
			setInfo(new CompositeName(equivalent, getInfo().getProperties(),getInfo().getExtraParts()));	
			ipChangeCount++;
		}
	}
	
	public Object invoke(String method, Object[] params)
	{
		Object result = null;

		// params are a String server and an Integer port. Any failure returns null without
		// logging.
		if (method.equalsIgnoreCase("SOCKET"))
		{
			try
			{
				String server = (String)params[0];
				Integer port = (Integer)params[1];
				Socket s = null;
				if(socketConnector!=null){
					s = new Socket();
					socketConnector.connect(s, server, port);				
				}else{
					s = new Socket(server, port.intValue());
				}	
								
				// Disables Nagle batching; a timeout of 0 means reads wait with no time limit.
				s.setTcpNoDelay(true);
				s.setSoTimeout(0);
				result = s;
				// This address is what initLocalIdentity later puts after the '@'.
				localAddress=s.getLocalAddress().getHostAddress();
			}catch (Exception e)
			{
				result = null;
			}
		}else if (method.equalsIgnoreCase("URL"))
		{
			try
			{
				String protocol = (String)params[0];
				String server = (String)params[1];
				Integer port = (Integer)params[2];
				String filename = (String)params[3];
				URL url = new URL(protocol, server, port.intValue(), filename);
				result = url;
				if(!(fEnvironment.isAnApplet())){
					localAddress=InetAddress.getLocalHost().getHostAddress();
				}else{
					localAddress="127.0.0.1";
				}
			}catch (Exception e)
			{
				Logger.defaultLogger.writeEntry(Logger.FAILURE,"Authentication error: " + e.toString());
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
			
			// No factory and non-compact mode, so the identity is written with fixed-width
			// integers.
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
			if (Logger.isLoggable(Logger.SUCCESS))
			{
				Logger.defaultLogger.writeEntry(Logger.SUCCESS,"Security: Server response : Authenticated = " + bv.isActive());
			}
			result = bv;

		}catch (Exception se)
		{
			// Any failure, including a closed or broken stream, is wrapped with its description in
			// a FoundationException.
			throw new FoundationException("Exception occured while trying to authenticate with the channel server: " + se.toString());
		}
		return result;
	}

	private void initLocalIdentity()
	{
		// An identity already set, by a constructor or by setServerIp, is kept as it is.
		if (getInfo() != null)
			return;

		String address = null;
		
		address = localAddress;
		
		NameKey key = new NameKey(this.userName + "@" + address);
		RangeVector v = new RangeVector();
		v.addElement(key);

		setInfo(new CompositeName(v,null,null));
	}

	protected void init()
	{
	}
	
	static {
		defaultUser = null;
		
		// In an applet the user is always anonymous; otherwise the login name is used unless it is
		// missing or only whitespace.
		if (!fEnvironment.isAnApplet()) {
			defaultUser = System.getProperty("user.name");
			
			if (defaultUser == null) {
				defaultUser = "anonymous";
			} else if (defaultUser.trim().length() == 0) {
				defaultUser = "anonymous";
			}
		} else {
			defaultUser = "anonymous";
		}
	}


}
