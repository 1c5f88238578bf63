package com.zalvavio.foundation;

import com.zalvavio.foundation.base.FoundationException;
import com.zalvavio.foundation.drivers.ChannelDriver;

/**
 * Default session factory, throws no security errors
 */
public class DefaultSessionFactory extends SslAuthenticator
{
    public DefaultSessionFactory()
    {
        super();
    }

    /**
     * Constructor
     * @param name authentication user name
     */
    public DefaultSessionFactory(CompositeName name)
    {
        super(name);
    }

    /**
     * Open a session and return a session activator
     * @return Session activator
     * @throws FoundationException
     */
    public Activatable open(ChannelDriver driver) throws FoundationException
    {
        // This always returns an activator holding true. The driver is not inspected and nothing
        // is thrown.
        return new BooleanValue(true);
    }

    /**
     * Release any resources held with this session
     */
    public void close(ChannelDriver driver)
    {
    }
}
