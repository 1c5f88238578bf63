/*
 * Abstract base that adds a static factory picking a concrete ProtocolHandler from a
 * case-insensitive prefix string.
 */
package com.zalvavio.foundation;

public abstract class ProtocolFactory extends ProtocolHandler
{

	public ProtocolFactory(CompositeName info)
	{
		super(info);
	}

	public ProtocolFactory()
	{
		super();
	}

	/**
	 * Factory construction method
	 */
	public static ProtocolHandler create(String prefix)
	{
		// A null user lets the chosen handler apply its own default user.
		return create(prefix, null);
	}

	/**
	 * Factory construction method
	 */
	public static ProtocolHandler create(String prefix, String user)
	{
		ProtocolHandler result = null;

		try
		{
			// nsp and nhp give SimpleAuthenticator, nsps and nhps give SslAuthenticator, nrsp
			// gives AnonymousAuthenticator without the user, and nrsps gives
			// DefaultSessionFactory. Any other prefix returns null. Exceptions, including one from
			// a null prefix, are logged and also give null.
			if (prefix.equalsIgnoreCase("nsp"))
			{
				result = new SimpleAuthenticator(user);

			}else if (prefix.equalsIgnoreCase("nsps"))
			{
				result = new SslAuthenticator(user);
			}else if (prefix.equalsIgnoreCase("nhp"))
			{
				result = new SimpleAuthenticator(user);

			}else if (prefix.equalsIgnoreCase("nhps"))
			{
				result = new SslAuthenticator(user);
			}else if (prefix.equalsIgnoreCase("nrsp"))
			{
				result = new AnonymousAuthenticator();
			}else if (prefix.equalsIgnoreCase("nrsps"))
			{
				result = new DefaultSessionFactory();
			}

		}catch (Exception e)
		{
			Logger.defaultLogger.writeEntry(Logger.FAILURE, e);
			result = null;
		}
		return result;
	}

}
