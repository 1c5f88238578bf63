/*
 * Each link wraps one connection handler built from the given URL, using the driver's shared
 * timeout, and records its start time from Clock.getElapsed. While in use, it sits in the driver's
 * static activeLinks vector. release and close both remove it under that vector's lock. release
 * then resets the handler, while close shuts its input and output streams.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.Clock;
import com.zalvavio.foundation.drivers.jdk.ConnectionHandler;
import com.zalvavio.foundation.drivers.jdk.JdkCompatibility;

import java.io.IOException;
import java.net.URL;

/**
 * Client connection to the servlet
 */
class RequestLink
{
	private final UrlMultiplexDriver owner;
	ConnectionHandler connection;
	long startTime;

	/**
	 * Every link registers in the shared activeLinks vector under its lock. It stays there until
	 * release or close runs.
	 */
	public RequestLink(UrlMultiplexDriver owner, URL url) throws IOException
	{
		this.owner = owner;
		this.connection = JdkCompatibility.createHandler(url);
		this.connection.setTimeout(UrlMultiplexDriver.timeout);
		this.startTime = Clock.getElapsed();
		synchronized(UrlMultiplexDriver.getActiveLinks())
		{
			UrlMultiplexDriver.getActiveLinks().add(this);
		}
	}

	public void release()
	{
		synchronized(UrlMultiplexDriver.getActiveLinks())
		{
			UrlMultiplexDriver.getActiveLinks().remove(this);
		}
		if(connection!=null)
			connection.reset();
	}
	public void close()
	{
		synchronized(UrlMultiplexDriver.getActiveLinks())
		{
			UrlMultiplexDriver.getActiveLinks().remove(this);
		}
		// Each stream is closed in its own try, so a failure on the input side still lets the
		// output side be closed.
		try{if(connection!=null)connection.getInputStream().close();}catch(Exception e){}
		try{if(connection!=null)connection.getOutputStream().close();}catch(Exception e){}
	}
}
