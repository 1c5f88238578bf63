/*
 * Keeps one physical HTTP or HTTPS link per host name, compared ignoring case, which many logical
 * sessions share. open finds or creates the driver in the static drivers vector, takes a channel
 * id from a shared sequence, and opens a ServerConnection on a MultiplexStreamPush that reads the
 * long-lived response stream. Outbound data goes in a new request per sendData call, and control
 * messages go through sendCommand's header-only requests. Both retry with a doubling delay. When
 * the last session leaves, the stream ends or a command fails, close tears down the stream,
 * releases every session and drops the driver from the vector.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.IntListener;
import com.zalvavio.foundation.Logger;
import com.zalvavio.foundation.MultiplexStreamPush;
import com.zalvavio.foundation.ProtocolHandler;
import com.zalvavio.foundation.RangeVector;
import com.zalvavio.foundation.SimpleAuthenticator;
import com.zalvavio.foundation.SortedElementList;
import com.zalvavio.foundation.base.Clock;
import com.zalvavio.foundation.base.FoundationException;
import com.zalvavio.foundation.drivers.jdk.ConnectionHandler;
import com.zalvavio.foundation.drivers.jdk.HttpResponse;
import com.zalvavio.foundation.drivers.jdk.JdkCompatibility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * Physical URL session
 */
public class UrlMultiplexDriver implements IntListener
{
	/**
	 * Appended to basePath to form the URL for both the long-lived stream and each request
	 * handler.
	 */
	private static String servletPath = "/com.zalvavio.foundation.drivers.servlets.fServletProxy";

	/**
	 * Number of retries when connecting to the server before giving up
	 */
	public static int retryCount=10;
	/**
	 * Initial timeout to wait between retry attempt (doubled with every iteration)
	 */
	public static int retryDelay=50;

	private ConnectionHandler connection = null;
	private String basePath = null;
	private URL url;
	private String sessionCookie = null;
	private boolean closed = false;
	private InputStream input = null;
	private MultiplexStreamPush multiplexer;
	private SortedElementList sessions = new SortedElementList();
	// Whether https is used
	protected boolean secure = false;
	private String serverKey;

	// Time of the last data request
	private long lastActivity = 0;


	/**
	 * Next channel id, starting at 1. It is only incremented under the drivers lock, and
	 * openSession narrows it to int for the multiplexer channel.
	 */
	private static long sequence=1;
	/**
	 * Static list of physical drivers, one per host key. Lookups, inserts and removals synchronize
	 * on it.
	 */
	private static RangeVector drivers = new RangeVector();
	/**
	 * Created lazily by the first open. setRequestMonitor can replace it.
	 */
	private static RequestMonitor requestMonitor = null;

	// Request links currently in use
	private static RangeVector activeLinks = new RangeVector();


	/**
	 * Timeout on link connections, defaults to 2 mins
	 */
	public static int timeout = 120000;

	/**
	 * Opens a session on the physical driver for the host, creating the driver if none exists yet.
	 */
	static public ChannelDriver open(String host, int port, String basePath, ProtocolHandler manager, boolean secure) throws FoundationException,IOException
	{
		UrlMultiplexDriver d;
		long tid;
		String key = host;
		d=null;
		synchronized(drivers)
		{
			if(requestMonitor==null)
				requestMonitor = new RequestMonitor();

			d = findByKey(key);
			if(d!=null)
			{
				if(manager instanceof SimpleAuthenticator)
					manager.invoke("URL", new Object[]{"http",host,new Integer(port),""} );
			}
			else
			{
				// The constructor connects and reads the session cookie while the drivers lock is
				// held, so other opens wait until it succeeds or throws.
				d = new UrlMultiplexDriver(host,port,basePath,manager, secure);
				d.serverKey = key;
				drivers.addElement(d);
			}
			// Taken under the drivers lock, so two opens at once never get the same tid.
			tid = sequence++;
		}
		if(d!=null)
		{
			// The session is opened outside the drivers lock. removeDuplicates is then repeated
			// until a pass removes nothing.
			ServerConnection s = d.openSession(manager, tid, host);
			while(removeDuplicates());
			return s;
		}
		else
		{
			throw new FoundationException("Unable to create base driver");
		}
	}
	/**
	 * Linear scan for a driver whose key matches ignoring case. A matching driver that is already
	 * closed is dropped from the vector and released during the scan, and null is returned if no
	 * open match is found.
	 */
	private static UrlMultiplexDriver findByKey(String key)
	{
		UrlMultiplexDriver bd;
		for(int i=0; i<drivers.size(); i++)
		{
			bd = (UrlMultiplexDriver) drivers.elementAt(i);
			if(bd.serverKey.equalsIgnoreCase(key))
			{
				if(!bd.closed)
					return bd;
				else
				{
					drivers.remove(bd);
					releaseDriver(bd);
				}
			}
		}
		return null;
	}
	/**
	 * Finds the first pair at different indexes whose keys match ignoring case. It removes and
	 * releases the one at the outer index. It returns true after a single removal because the
	 * vector has shifted, so open's loop rescans. Example: keys "h","k","H" match at i=0, j=2, so
	 * index 0 goes and the next pass finds none.
	 */
	private static boolean removeDuplicates()
	{
		synchronized(drivers)
		{
			for(int i=0; i<drivers.size(); i++)
				for(int j=0; j<drivers.size(); j++)
				{
					if(j!=i)
					{
						UrlMultiplexDriver d1=(UrlMultiplexDriver)drivers.elementAt(i);
						UrlMultiplexDriver d2=(UrlMultiplexDriver)drivers.elementAt(j);
						if(d1.serverKey.equalsIgnoreCase(d2.serverKey))
						{
							drivers.removeElementAt(i);
							releaseDriver(d1);
							return true;
						}
					}
				}
			return false;
		}
	}
	/**
	 * Acts only when sessions remain, so a driver with zero sessions is not closed here. close
	 * errors are ignored, and any sessions still listed are drained and released one by one, with
	 * errors swallowed.
	 */
	protected static void releaseDriver(UrlMultiplexDriver d)
	{
		if(d.sessions.size()!=0)
		{
			try{
				d.close();
			}catch(Throwable t){}
			while(d.sessions.size()!=0)
			{
				ServerConnection s = (ServerConnection)d.sessions.removeAt(0);
				if(s!=null)
				{
					try{s.release();}catch(Throwable t2){}
				}
			}
		}
	}
	/**
	 * Create a physical driver to the specified host and port.
	 * @param host hostname to connect to
	 * @param port port to connect to
	 * @param basePath path prefix of the servlet
	 * @param manager protocol handler used to create the URL when it is a SimpleAuthenticator.
	 * @param secure true to use https
	 */
	protected UrlMultiplexDriver(String host, int port, String basePath, ProtocolHandler manager, boolean secure) throws FoundationException
	{
		this.secure = secure;
		this.basePath = basePath;
		long start;
		String protocol = "http";
		if(secure)
			protocol = "https";


		if(Logger.isLoggable(Logger.INFORMATIVE))
			ChannelDriver.debug("URL Multiplex Driver initialisation started: Protocol : "+protocol+" Server : "+host+" Port : "+port);
		try{
			URL sessionUrl = null;
			if(manager instanceof SimpleAuthenticator)
			{
				// Both URLs are built the same way. sessionUrl feeds the long-lived stream
				// handler, while url is reused to create a fresh handler for each request and
				// command.
				sessionUrl = (URL)manager.invoke("URL",new Object[]{protocol, host, new Integer(port), this.basePath+servletPath});
				url=(URL)manager.invoke("URL",new Object[]{protocol, host, new Integer(port), this.basePath+servletPath});
			}
			else
			{
				sessionUrl= new URL(protocol,host,port,this.basePath+servletPath);
				url = new URL(protocol,host,port,this.basePath+servletPath);
			}
			// The handler from sessionUrl carries the long-lived stream. url is kept to build a fresh
			// handler for each request and command.
			connection=JdkCompatibility.createHandler(sessionUrl);
			connection.setTimeout(timeout);
			connection.setDoOutput(true);
			connection.setAllowUserInteraction(false);
			connection.setHeader("Connection-Type","Connect-Multi");
		}catch(Exception e){
			Logger.defaultLogger.log(Logger.FAILURE,e);
			throw new FoundationException("Driver failure");
		}
		try{
			start=Clock.now();
			// The response stream must be set up by establishCookie before the multiplexer is
			// built on it.
			establishCookie();
			if(Logger.isLoggable(Logger.INFORMATIVE))
			ChannelDriver.debug("URL Multiplex Driver time taken to establish physical connection with host "+(Clock.now()-start)+"ms");
			this.multiplexer = new MultiplexStreamPush(this.input, this);

		}catch(Exception e)
		{
			Logger.defaultLogger.log(Logger.FAILURE,e);
			FoundationException ex = new FoundationException("fPhysicalURLDriver : Error making connection "+e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}

	/**
	 * The session is inserted before command 0 is sent. If sendCommand fails, it closes the driver
	 * itself and throws. The closed check covers a close from another thread, such as the stream
	 * ending, during the command. Any exception comes back as a FoundationException carrying only
	 * the message.
	 */
	public synchronized ServerConnection openSession(ProtocolHandler manager, long tid, String session) throws IOException, FoundationException
	{
		try
		{
			ServerConnection s = new ServerConnection(this, manager, null, tid, session, this.multiplexer.createChannel((int)tid));
			sessions.insertSorted(s);
			sendCommand(0,s.getId());
			if(closed)
			{
				sessions.removeElement(s);
				s.release();
				throw new IOException("Physical session closed");
			}
			return s;
		} catch(Exception e)
		{
			throw new FoundationException(e.getMessage());
		}
	}

	/* Sends command 1 for the given channel to the server, ignoring failures; 0 tells that the long stream has ended */
	public void accept(int v)
	{
		try { if(v==0) { if(!closed) close(); } else sendCommand(1,v); } catch(Exception e){}
	}

	/**
	 * Command 1 is sent first, ignoring failures. Locks are then taken in the order this, then
	 * drivers. When the last session goes, the driver is removed only if it is the one registered
	 * under its key, and then closed.
	 */
	void removeSession(ServerConnection s)throws FoundationException, IOException
	{
		if(sessions.findByKey(s.getId())!=null)
		{
			try  {sendCommand(1,s.getId());} catch(Exception e){}
			synchronized (this)
			{
				sessions.removeByKey(s.getId());
				synchronized(drivers)
				{
					if(sessions.size()==0)
					{
						if(findByKey(serverKey)==this)
							drivers.remove(this);
						close();
					}
				}
			}
		}
	}

	/**
	 * Closes this physical connection to the server
	 */
	public void close() throws IOException, FoundationException
	{
		if(Logger.isLoggable(Logger.INFORMATIVE))
			ChannelDriver.debug("URL Multiplex Driver close requested");
		// Set before anything is torn down, so findByKey and openSession treat this driver as
		// gone.
		closed = true;
		connection.disconnect();
		try{if(connection!=null)connection.getInputStream().close();}catch(Exception e){}

		if(input!=null)
			input.close();
		synchronized(sessions)
		{
			while(sessions.size()!=0)
			{
				ServerConnection s = (ServerConnection)sessions.removeAt(0);
				s.release();
			}
		}
		try{
			synchronized(drivers)
			{
			if(closed)
				drivers.remove(this);
			}
		}catch(Exception e){}
		// The multiplexer is closed last, after its input stream and all sessions.
		multiplexer.close();
	}

	/**
	 * Returns the cookie that this URL connection is using
	 */
	public String getCookie()
	{
		return sessionCookie;
	}

	/**
	 * Returns the cookie that this URL connection is using
	 */
	public String getSessionId()
	{
		return sessionCookie;
	}

	/**
	 * Reads the SessionId header. Without a semicolon, the whole trimmed value is used. Otherwise
	 * the value is split on ';' with tokens left untrimmed, and the first token starting with the
	 * expected prefix is kept. An IOException follows if none matches or the header is absent.
	 */
	protected void establishCookie() throws IOException
	{
		sessionCookie = connection.getHeader("SessionId");
		if(sessionCookie==null) {
			Logger.defaultLogger.writeEntry(Logger.FAILURE,"fPhysicalURLDriver: Could not establish session cookie");
			throw new IOException("Could not establish session cookie");
		}
		sessionCookie=sessionCookie.trim();
		if(sessionCookie.indexOf(";")!=-1) {
			Logger.defaultLogger.writeEntry(Logger.SUCCESS,"HTTPD: Parsing Cookie string for Nirvana Cookie");
			StringTokenizer tk = new StringTokenizer(sessionCookie,";");
			boolean notEof = true;
			boolean found  = false;
			String part  = null;
			while((notEof == true) && (found == false)) {
				if(tk.hasMoreElements()) {
					part = tk.nextElement().toString();
					if(part.startsWith("nirvana")) {
						notEof = false;
						found  = true;
						sessionCookie = part;
					}
				}
				else {
					notEof = false;
				}
			}
			if(found == false) {
				Logger.defaultLogger.writeEntry(Logger.FAILURE,"fPhysicalURLDriver: Could not establish session cookie");
				throw new IOException("Could not establish session cookie");
			}
		}
		Logger.defaultLogger.writeEntry(Logger.SUCCESS,"fPhysicalURLDriver: Established connection with server");
		// Setup the stream that responses are read from
		input=connection.getInputStream();
		// One byte is consumed and discarded before the multiplexer starts reading the stream.
		input.read(); // Read first incoming character
	}

	/**
	 * Synchronized, so a driver sends one data request at a time. Only BindException and
	 * ConnectException while opening the output stream are retried. With the defaults, the sleeps
	 * run 50, 100, 200 ms up to the 11th failure, about 102 s in all, before the exception is
	 * rethrown.
	 */
	public synchronized void sendData(long tid, byte[] data) throws IOException
	{
		RequestLink link = null;
		boolean restart = false;
		try{
			link = new RequestLink(this, url);
			link.connection.setDoInput(true);
			link.connection.setDoOutput(true);
			link.connection.setUseCaches(false);
			link.connection.setHeader("Content-Length",Integer.toString(data.length));
			// Cookie and channel id together, such as cookie "-" 7, tell the server which session
			// and channel the body belongs to.
			link.connection.setHeader("Connection-Type","Request:"+sessionCookie+"-"+tid);
			OutputStream out=null;
			int attempts = 0;
			long waitTime = retryDelay;

			if(Logger.isLoggable(Logger.INFORMATIVE))
				ChannelDriver.debug("URL Multiplex sending request to server with "+data.length+" bytes");
			while(out == null)
			{
				try{out = link.connection.getOutputStream();}
				catch(BindException e)
				{
					attempts++;
					try {Thread.sleep(waitTime);waitTime*=2;}catch(Exception ex){}
					if(attempts>retryCount)
					{
	                    if(Logger.isLoggable(Logger.INFORMATIVE))
	                        ChannelDriver.debug("URL Multiplex Driver BindException raised, exceeded retry count of "+retryCount);
						throw e;
					}
						if(Logger.isLoggable(Logger.INFORMATIVE))
							ChannelDriver.debug("URL Multiplex Driver BindException raised, will retry");
				}catch(ConnectException e)
				{
					attempts++;
					try {Thread.sleep(waitTime);waitTime*=2;}catch(Exception ex){}
					if(attempts>retryCount)
					{
						if(Logger.isLoggable(Logger.INFORMATIVE))
							ChannelDriver.debug("URL Multiplex Driver ConnectException raised, exceeded retry count of "+retryCount);
						throw e;
					}
					if(Logger.isLoggable(Logger.INFORMATIVE))
						ChannelDriver.debug("URL Multiplex Driver ConnectException raised, will retry");
				}
			}

			out.write(data,0, data.length);
			out.flush();
			out.close();
			try{link.connection.flush();}
			catch(Exception e){
				if(Logger.isLoggable(Logger.INFORMATIVE))
					ChannelDriver.debug("URL Multiplex Driver received exception when trying to connect "+e.getClass().toString()+" Message:"+e.getMessage());
				Logger.defaultLogger.log(Logger.WARNING,e);
				}
			// Recorded after the body is sent and before the status is checked. getLastActivity
			// exposes it.
			lastActivity = Clock.getElapsed();
			// A non-OK status disconnects the handler. The IOException is rewrapped by the catch
			// below with the "Closed logical link" prefix.
			if(link.connection.getReply().getStatusCode() != HttpResponse.HTTP_OK)
			{
				if(Logger.isLoggable(Logger.INFORMATIVE))
					ChannelDriver.debug("URL Multiplex Driver received a "+link.connection.getReply().getStatusCode()+" status from the server");
				link.connection.disconnect();
					throw new IOException("Closed Logical Link");
			}
		}catch(Exception e){
			Logger.defaultLogger.writeEntry(Logger.FAILURE,"fPhysicalURLDriver: Flush failed");
			Logger.defaultLogger.log(Logger.FAILURE,e);
			throw new java.io.IOException("Closed logical link : "+e.getMessage());
		} finally {
			if(link != null)
			{
				// Runs on success and failure alike, so the link never stays in activeLinks after
				// the call.
				link.close();
			}
		}
		if(restart) throw new IOException("Session has been reset");
	}

	/**
	 * Sends a header-only request whose Command-Data is "command,data", e.g. command 1 for channel
	 * 7 gives "1,7". Any flush exception is retried with the same doubling delay. A non-OK reply
	 * or any failure closes the whole driver and ends in "Session has been reset".
	 */
	private void sendCommand(int command, long data) throws IOException, FoundationException
	{
		boolean restart=false;
		try{
			ConnectionHandler c = JdkCompatibility.createHandler(url);
			c.setTimeout(timeout);
			c.setDoInput(true);
			c.setDoOutput(false);
			c.setUseCaches(false);
			c.setHeader("Connection-Type","Request:"+sessionCookie);
			c.setHeader("Command-Data",""+command+","+data);
			if(Logger.isLoggable(Logger.INFORMATIVE))
				ChannelDriver.debug("URL Multiplex sending command to server <"+command+">");

			boolean done = false;

			int attempts = 0;
			long waitTime = retryDelay;
			while(!done)
			{
				try
				{
					c.flush();
					done = true;
				}
				catch(Exception e)
				{
					attempts++;
					try {Thread.sleep(waitTime);waitTime*=2;}catch(Exception ex){}
					if(attempts>retryCount)
					{
						if(Logger.isLoggable(Logger.INFORMATIVE))
							ChannelDriver.debug("URL Multiplex Driver Exception raised during connect,"+e.getClass().toString()+" Message:"+e.getMessage()+" exceeded retry count of "+retryCount);
						throw e;
					}
					if(Logger.isLoggable(Logger.INFORMATIVE))
						ChannelDriver.debug("URL Multiplex Driver Exception raised during connect,"+e.getClass().toString()+" Message:"+e.getMessage()+" will retry");
				}
			}

			if(c.getReply().getStatusCode() != HttpResponse.HTTP_OK)
			{
				restart=true;
				close();
			}
			c.disconnect();
		}catch(Exception e){
			if(Logger.isLoggable(Logger.INFORMATIVE))
				ChannelDriver.debug("URL Multiplex Driver Exception raised,"+e.getClass().toString()+" Message:"+e.getMessage()+" will retry");
			restart=true;
			close();
			Logger.defaultLogger.writeEntry(Logger.FAILURE,"fPhysicalURLDriver: Flush failed");
			Logger.defaultLogger.log(Logger.FAILURE,e);
		}
		if(restart) throw new IOException("Session has been reset");
	}

	public String getHost()
	{
		return url.getHost();
	}
	public int getPort()
	{
		return url.getPort();
	}

	static RangeVector getActiveLinks()
	{
		return activeLinks;
	}

	static RangeVector getDrivers()
	{
		return drivers;
	}

	/**
	 * Package-level static accessors give other classes in this package the private state of a
	 * driver and its shared vectors.
	 */
	static boolean isClosed(UrlMultiplexDriver con)
	{
		return con.closed;
	}

	static long getLastActivity(UrlMultiplexDriver con)
	{
		return con.lastActivity;
	}

	static void sendCommandFor(UrlMultiplexDriver con, int command, long data) throws IOException, FoundationException
	{
		con.sendCommand(command, data);
	}

	static RequestMonitor setRequestMonitor(RequestMonitor r)
	{
		requestMonitor = r;
		return r;
	}

}
