package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.Logger;
import com.zalvavio.foundation.ProtocolFactory;
import com.zalvavio.foundation.ProtocolHandler;
import com.zalvavio.foundation.RangeVector;
import com.zalvavio.foundation.base.BaseObject;
import com.zalvavio.foundation.base.FoundationException;

/**
 * The DriverFactory is used for creating ChannelDriver instances based on Endpoint configuration
 * 
 */
public class DriverFactory extends BaseObject
{
	private RangeVector endpoints;	
	private String realm = null;
	
	/**
	 * Creates a new DriverFactory, the list of Endpoints is set by the addEndpoint call.
	 */
	public DriverFactory()
	{
		this.endpoints = new RangeVector();
	}

	/**
	 * Creates a new DriverFactory based on the specified realm name.
	 * <p>
	 * The realm will be used for all endpoints as they are authenticated.
	 */
	public DriverFactory(String realm)
	{
		this.endpoints = new RangeVector();
		this.realm = realm;
	}

	/**
	 * Adds an endpoint to this DriverFactory
	 */
	public void addEndpoint(String url) throws FoundationException 
	{
		try
		{
			// Any exception from Endpoint construction becomes a FoundationException carrying only
			// its message.
			this.endpoints.add(new Endpoint(url));
		}
		catch (Exception ex)
		{
			throw new FoundationException(ex.getMessage());
		}
	}
	
	public void addEndpoint(Endpoint ep) throws FoundationException
	{
		try
		{
			this.endpoints.add(ep);
		}
		catch (Exception ex)
		{
			throw new FoundationException(ex.getMessage());
		}
	}
	
	public void addEndpoint(int type, String host, int port, String path) throws FoundationException 
	{
		try
		{
			this.endpoints.add(new Endpoint(type, host, port, path));
		}
		catch (Exception ex)
		{
			throw new FoundationException(ex.getMessage());
		}
	}

	/**
	 * Returns the RangeVector of Endpoint instances for this DriverFactory
	 */
	public RangeVector getEndpoints()
	{
		return this.endpoints;
	}
	
	/**
	 * Attempts to connect to one of the Endpoint instances with retry
	 * <p>
	 * The DriverFactory uses the list of Endpoint instances to connect to one of them.
	 * <p>
	 * If the call fails then it will be retried, doubling the delay each time, until it either
	 * succeeds or the retry count is met at which point a FoundationException is thrown.
	 */
	public ChannelDriver connectWithRetry(int maxRetries) throws FoundationException
	{
		
		boolean connected = false;
		int count = 0;
		// The delay doubles after each failed round: with maxRetries 4, rounds fail after 0, 1, 3
		// and 7 s of sleep, and the 4th throws. A maxRetries of 1 or less throws after the first
		// round.
		long delay = 1000;

		ChannelDriver driver = null;

		while (!connected)
		{
			driver = createDriver(this.endpoints, this.realm);

			if (driver == null)
			{
				Logger.defaultLogger.writeEntry(Logger.SUCCESS, "Failed to connect to remote host");

				count++;

				if (count >= maxRetries)
				{
					throw new FoundationException("Retry count exceeded on attempt to connect to host");
				}

				try
				{
					Thread.sleep(delay);
					// Skipped if the sleep is interrupted, so the delay does not grow that round.
					delay *= 2;
				}
				catch (Exception ex)
				{
				}
			}
			else
			{
				connected = true;
				Logger.defaultLogger.writeEntry(Logger.SUCCESS, "Connected to remote server, we have a driver...");
			}
		}

		return driver;
	}
		
	/**
	 * Tries endpoints in index order; the first one that constructs and authenticates is returned.
	 * Any exception moves on to the next, and null means all failed.
	 */
	private ChannelDriver createDriver(RangeVector ep, String realm)
	{
		ChannelDriver driver = null;
		
		for (int i = 0; i < ep.size(); i++)
		{
			Endpoint e = (Endpoint)ep.elementAt(i);

			try
			{
				ProtocolHandler ph = ProtocolFactory.create(Endpoint.protocolName(e.getProtocolType()), realm);

				switch (e.getProtocolType())
				{
					case Endpoint.NHP :
						// For types 1 and 3, isSecure() picks UrlMultiplexDriver over UrlDriver;
						// the boolean passed is the https flag, false for 1 and true for 3.
						if (e.isSecure())
						{
							driver = UrlMultiplexDriver.open(e.getHost(), e.getPort(), e.getPath(), ph, false);
						}
						else
						{
							driver = new UrlDriver(e.getHost(), e.getPort(), e.getPath(), ph, false);
						}
						break;
					case Endpoint.NHPS :
						if (e.isSecure())
						{
							driver = UrlMultiplexDriver.open(e.getHost(), e.getPort(), e.getPath(), ph, true);
						}
						else
						{
							driver = new UrlDriver(e.getHost(), e.getPort(), e.getPath(), ph, true);
						}
						break;
					case Endpoint.NSP :
						driver = new NspDriver(e.getHost(), e.getPort(), ph);
						break;
					case Endpoint.NSPS :
						driver = new NspsDriver(e.getHost(), e.getPort(), ph);
						break;
					default :
						driver = null;
						break;
				}

				if (driver != null)
				{
					driver.authenticate();
					return driver;
				}
			}
			catch (Exception ex)
			{
			}
		}
		
		return null;
	}

	/**
	 * Returns the realm for this connection
	 */
	public String getRealm()
	{
		return realm;
	}
	
}
