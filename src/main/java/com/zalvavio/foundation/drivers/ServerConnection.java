/*
 * Represents one logical session channel multiplexed over a UrlMultiplexDriver. It reads from a
 * stream supplied by the owner and writes through a SessionOutputStream bound to this session. The
 * numeric id drives the Keyed equality and ordering methods. Release detaches the session from its
 * owner once; after that, getHost and getLocalName report "[Closed]" and isOpen is false.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.CompositeName;
import com.zalvavio.foundation.Keyed;
import com.zalvavio.foundation.Logger;
import com.zalvavio.foundation.ProtocolHandler;
import com.zalvavio.foundation.base.Clock;
import com.zalvavio.foundation.base.FoundationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A ServerConnection instance represents a single session channel to a remote server
 * carried over its owning UrlMultiplexDriver.
 */
public class ServerConnection extends ChannelDriver implements Keyed
{
    /*=================================================
     *               Attribute Definition  
     *=================================================*/

	public static String versionTag = "$Name: nirvana_3_1 $ - $Revision: 1.7 $";
	
    private static int readBufferSize = 2000;

    /*=================================================
     *               Property Definition  
     *=================================================*/
     
    private String sessionName;
    protected long id;
    private long createdTime;
    private InputStream inputStream;
    private OutputStream outputStream;
    private CompositeName sessionSubject = null;
    /**
     * Cleared on release; isOpen, getHost, getLocalName and getAddress all depend on it being set.
     */
    private UrlMultiplexDriver owner;
    private boolean secure;
    private boolean closed = false;

	public boolean isOpen()
    {
    	return !closed && owner != null;
    }

    public ServerConnection(UrlMultiplexDriver owner, ProtocolHandler manager, CompositeName subject, long id,
            String name, InputStream inputStream) throws IOException
    {
        super(manager);

        this.inputStream = inputStream;
        this.id = id;
        sessionName = name;
        createdTime = Clock.getElapsed();
        this.owner = owner;
        // Security is copied from the owner at construction and chooses both the driver type and
        // the protocol label used in log lines.
        secure = owner.secure;
        outputStream = new SessionOutputStream(this);
        sessionSubject = subject;

        if (this.owner.secure)
        {
            driverType = "nhps";
        }
        else
        {
            driverType = "nhp";
        }
    }

    public String getHost()
    {
        if (owner != null)
        {
            // For example, owner cookie "abc" and id 7 give "abc-7".
            return owner.getCookie() + "-" + id;
        }

        return "[Closed]";
    }

    public String getLocalName()
    {
        if (owner != null)
        {
            return owner.getSessionId() + "-" + id;
        }

        return "[Closed]";
    }

    public int getRemotePort()
    {
        return 0;
    }

    public Endpoint getAddress()
    {
    	// Computed once and cached. If owner is null or throws, host stays null, port stays 0 and
    	// type stays 1, because a failing getPort also skips protocolIndex.
    	if ( address == null )
    	{
        	String host = null;
    		int port = 0;
    		int type = 1;
    		try 
    		{
    			host = owner.getHost();
    		}
    		catch (Exception e) 
    		{
    		}
    		try 
    		{
    			port = owner.getPort();
    			type = Endpoint.protocolIndex(protocolName());
    		}
    		catch (Exception e) 
    		{
    		}
    			    	
    		address = new Endpoint(type, host, port, "");
    	}
    	
    	return(address);
    }

    public int getBufferSize()
    {
        return 0;
    }

    /**
     * Returns the session name given at construction, not the host label.
     */
    public String getName()
    {
        return sessionName;
    }

    /**
     * Does nothing for a session channel.
     */
    public void setCapacity(int capacity)
    {
    }

    public void authenticate() throws IOException, FoundationException
    {
        super.authenticate();

        if (Logger.isLoggable(Logger.SUCCESS))
        {
            String prot = "NHP";

            if (secure)
            {
                prot = "NHPS";
            }

            Logger.defaultLogger.writeEntry(Logger.SUCCESS, "Protocol: " + prot + ": " + getHost() + " connected.");
        }
    }

    public InputStream getInputStream()
    {
        return inputStream;
    }

    public OutputStream getOutputStream() throws IOException
    {
        return outputStream;
    }

    public void release() throws IOException, FoundationException
    {
        // The closed flag makes repeated calls no-ops, and it is set before the owner is touched
        // so isOpen turns false at once.
        if (!closed)
        {
            if (Logger.isLoggable(Logger.SUCCESS))
            {
                String prot = "NHP";

                if (secure)
                {
                    prot = "NHPS";
                }

                Logger.defaultLogger.writeEntry(Logger.SUCCESS,
                                                "Protocol: " + prot + ": " + getHost() + " disconnected.");
            }

            closed = true;
            // The owner drops this session while the reference is still set; owner is nulled only
            // after both streams are closed.
            owner.removeSession(this);
            inputStream.close();
            super.release();
            outputStream.close();
            owner = null;
            sessionSubject = null;
            outputStream = null;
        }
    }

    /**
     * Gets the subject
     */
    public CompositeName getSubject()
    {
        // If a subject has been explicitly set then return this otherwise use
        // the information from the manager
        if (sessionSubject != null)
        {
            return sessionSubject;
        }

        // Caches the handler's info on first use, but a null result is not cached, so later calls
        // ask the handler again.
        sessionSubject = manager.getInfo();
        return sessionSubject;
    }

    /**
     * Gets the id of this channel
     */
    public long getId()
    {
        return id;
    }

    /**
     * Returns the time this channel was created
     */
    public long getCreatedTime()
    {
        return createdTime;
    }

    /**
     * Equality and ordering use only the id, so two sessions with the same id compare equal even
     * if their owners differ.
     */
    public boolean equals(long key)
    {
        return id == key;
    }

    public boolean lessThan(long key)
    {
        return id < key;
    }

    public boolean equals(Object other)
    {
        if (other instanceof ServerConnection)
        {
            ServerConnection otherConnection = (ServerConnection) other;
            return id == otherConnection.id;
        }

        return false;
    }

    /**
     * Returns false for anything that is not a ServerConnection, so such objects are never ordered
     * before this one.
     */
    public boolean lessThan(Object other)
    {
        if (other instanceof ServerConnection)
        {
            ServerConnection otherConnection = (ServerConnection) other;
            return id < otherConnection.id;
        }

        return false;
    }

    /**
     * Package-level static accessor for the owner, which is null after release.
     */
    static UrlMultiplexDriver getOwner(ServerConnection connection)
    {
        return connection.owner;
    }
}
