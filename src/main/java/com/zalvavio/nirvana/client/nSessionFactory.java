package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.RangeVector;
import com.zalvavio.foundation.drivers.jdk.JdkCompatibility;

public class nSessionFactory
{
	/**
	 * Every session vended by create is held here until close or shutdown removes it. create and
	 * close lock on this vector.
	 */
	static protected RangeVector sessions = new RangeVector();
	/**
	 * This static initialiser runs JdkCompatibility.initialize once, when the class loads and
	 * before any create call.
	 */
	protected static boolean driverReady = JdkCompatibility.initialize();
	
	/**
	 * Create a nsession object using the nSessionAttributes provided to
	 * establish connectivity to Nirvana.
	 * 
	 * @param sa the attributes to use to vend the session
	 * @return a session object
	 * @throws nIllegalArgumentException Thrown if an error occurs in the creation of this object. See exception message for more details.
	 */
	public static nSession create(nSessionAttributes sa) throws nIllegalArgumentException
	{
		if ( sa == null )
		{
			throw new nIllegalArgumentException("Null nSessionAttributes supplied");
		}

		// The session is built before the lock is taken, so only the add is serialised.
		nSession ses = new nSession(sa);
		synchronized (sessions)
        {
			sessions.add(ses);
        }
		return ses;
	}

	/**
	 * Create a nsession object using the nSessionAttributes provided to
	 * establish connectivity to Nirvana, with a reconnect handler.
	 * 
	 * @param sa the attributes to use to vend the session
	 * @param recon handles the notification of connection status
	 * @return a session object
	 * @throws nIllegalArgumentException Thrown if an error occurs in the creation of this object. See exception message for more details.
	 */
	public static nSession create(nSessionAttributes sa, nReconnectHandler recon) throws nIllegalArgumentException
	{
		if ( sa == null )
		{
			throw new nIllegalArgumentException("Null nSessionAttributes supplied");
		}
		
		if ( recon == null)
		{
			throw new nIllegalArgumentException("Null nReconnectHandler supplied");
		}		

		nSession ses = new nSession(sa,recon);
		synchronized (sessions)
        {
			sessions.add(ses);
        }
		return ses;
	}
	
	
	/**
	 * Create a named nsession object using the nSessionAttributes provided to
	 * establish connectivity to Nirvana.
	 * 
	 * @param sa the attributes to use to vend the session
	 * @param name the name to use
	 * @return a session object
	 * @throws nIllegalArgumentException Thrown if an error occurs in the creation of this object. See exception message for more details.
	 */
	public static nSession create(nSessionAttributes sa, String name) throws nIllegalArgumentException
	{
		if ( sa == null )
		{
			throw new nIllegalArgumentException("Null nSessionAttributes supplied");
		}


		// This named form takes no handler and passes null for it.
		nSession ses = new nSession(sa, null, name);
		synchronized (sessions)
        {
			sessions.add(ses);
        }
		return ses;
	}
	
	/**
	 * Create a named nsession object using the nSessionAttributes provided to
	 * establish connectivity to Nirvana, with a reconnect handler.
	 * 
	 * @param sa the attributes to use to vend the session
	 * @param recon handles the notification of connection status
	 * @param name the name to use
	 * @return a session object
	 * @throws nIllegalArgumentException Thrown if an error occurs in the creation of this object. See exception message for more details.
	 */
	public static nSession create(nSessionAttributes sa, nReconnectHandler recon, String name) throws nIllegalArgumentException
	{
		if ( sa == null )
		{
			throw new nIllegalArgumentException("Null nSessionAttributes supplied");
		}
		
		if ( recon == null)
		{
			throw new nIllegalArgumentException("Null nReconnectHandler supplied");
		}		

		nSession ses = new nSession(sa,recon, name);
		synchronized (sessions)
        {
			sessions.add(ses);
        }
		return ses;
	}

	/**
	 * Shuts down a session vended by this factory and forgets it.
	 * 
	 * @throws nIllegalArgumentException Thrown if the session is null or was not vended by this factory
	 */
	public static void close(nSession ses) throws nIllegalArgumentException
	{
		if (ses != null)
        {
			synchronized (sessions)
            {
				// A session not vended here is still shut down before the exception is thrown.
				if ( !sessions.contains(ses))
				{
					ses.shutdown();
					throw new nIllegalArgumentException("Unknown session");
				}
				else
				{
					// Shutdown runs before removal, both under the lock, so the session stays
					// listed while it shuts down.
					ses.shutdown();
					sessions.remove(ses);
				}
            }
        }
        else
        {
        	throw new nIllegalArgumentException("Null session supplied");
        }
	}

	public static void shutdown()
	{
		// Sessions are taken from the front one at a time and closed with close, not shutdown.
		// Exceptions are ignored so one failure does not stop the rest.
		while(sessions.size() != 0)
		{
			nSession session = (nSession) sessions.elementAt(0);
			sessions.remove(0);
			try {
				session.close();
			} catch (Exception e) {}
		}
	}

	public static int getNoVended()
	{
		// This counts sessions created and not yet removed by close or shutdown.
		return(sessions.size()); 
	}

}
