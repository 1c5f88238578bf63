/*
 * Runs as a daemon thread that starts itself and polls the static driver and link lists held by
 * UrlMultiplexDriver every ten seconds, closing, pinging or releasing entries by age. Interrupting
 * its sleep clears the monitor reference held there and ends the thread.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.Clock;

class RequestMonitor extends Thread
{
	public RequestMonitor()

	{
		setDaemon(true);

		setName("URL-RequestMonitor");

		start();
	}

	public void run()
	{
		int count = 0;

		while(true)
		{
			// Any throwable from a pass is swallowed so the loop keeps running.
			try
			{
				count++;

				// Every third pass close finished drivers and ping those idle for over a minute
				if (count == 3)
				{
					count = 0;

					for (int i=0; i<UrlMultiplexDriver.getDrivers().size(); i++)
					{
						UrlMultiplexDriver d = (UrlMultiplexDriver)UrlMultiplexDriver.getDrivers().elementAt(i);

						if (UrlMultiplexDriver.isClosed(d))
						{
							d.close();
						}
						else
						{
							long t = Clock.getElapsed();

							if (UrlMultiplexDriver.getLastActivity(d) + 60000 < t)
							{
								try{UrlMultiplexDriver.sendCommandFor(d, 2, 0);}catch(Throwable t2){}
							}
						}
					}
				}

				// Release links that have been outstanding for over a minute
				for (int i=0; i<UrlMultiplexDriver.getActiveLinks().size(); i++)
				{
					RequestLink l = (RequestLink)UrlMultiplexDriver.getActiveLinks().elementAt(i);

					long t = Clock.getElapsed();

					if (l != null)
					{
						if (l.startTime + 60000 < t)
						{
							l.release();
						}
					}
				}

				try
				{
					Thread.sleep(10000);
				}
				catch(InterruptedException ix)
				{
					UrlMultiplexDriver.setRequestMonitor(null);
					return;
				}
			}
			catch(Throwable t)
			{

			}
		}
	}
}
