/*
 * Carries a client's identity for a handshake packet and moves it to and from a binary stream. The
 * constructor sets the packet type and the identity fields, and setters can change them before
 * sending. writeBody emits the fields in a fixed order after the superclass body, filling several
 * slots from system properties and fixed strings. readBody consumes that same order back into
 * fields, so the two methods must always change together.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.IOException;

/**
 * Client Information
 */
public class ClientInfo extends SequencedMessage
{
	protected long requestId;
	protected long creationTime;
	protected long expiryTime;
	protected String userName;
	protected String applicationName;
	protected String hostName;
	protected String sessionToken;
    protected String clientVersion;
    protected String clientPlatform;
    protected String locale;
    protected String timezone;
    protected String clientTag;
    /**
     * Set only by readBody; writeBody sends the value from fEnvironment instead of this field.
     */
    protected boolean applet;
    
	public ClientInfo()
	{
        
	}
	
	public ClientInfo(long requestId, long creationTime, String userName, String applicationName, String hostName)
	{
			// Tags the packet as a server handshake; expiryTime stays 0 and the other strings stay
			// null until readBody fills them.
			super(EventType.SERVER_HANDSHAKE);
			
		    this.requestId = requestId;
		    this.creationTime = creationTime;
		    this.userName = userName;
		    this.applicationName = applicationName;
            this.hostName = hostName;
	}
	
    public void setAcknowledged(boolean acknowledged)
    {
    	// Stores into the inherited active field; there is no separate acknowledged state.
    	this.active = acknowledged;
    }
    
	public String getUserName()
	{
		return userName;
	}
	
	public boolean isApplet()
	{
		return applet;
	}
	
	public String getHostName()
	{
		return hostName;
	}
	
	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}
	
	public String getApplicationName()
	{
		return applicationName;
	}
	
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
    
    public void setUserName(String userName)
    {
    	this.userName = userName;
    }

	public long getRequestId()
	{
		return requestId;
	}
	
	public void setRequestId(long requestId)
	{
		this.requestId = requestId;
	}
	
	public long getCreationTime()
	{
		return creationTime;
	}
	
	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}
	
    public String getSessionToken()
    {
    	return this.sessionToken;
    }
    
    public String getClientVersion()
    {
    	return this.clientVersion;
    }

    public String getClientPlatform()
    {
    	return this.clientPlatform;
    }

    public long getExpiryTime()
    {
    	return this.expiryTime;
    }
    
    public void setExpiryTime(long time)
    {
    	this.expiryTime=time;
    }

    public String getLocale()
    {
    	return this.locale;
    }

    public String getTimezone()
    {
    	return this.timezone;
    }

    public String getClientTag()
    {
    	return this.clientTag;
    }

    public void setClientTag(String clientTag)
    {
    	this.clientTag=clientTag;
    }

	/**
	 * Reads this object from the data stream specified
	 * @param in the stream to read data from
	 */
	protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException
	{
		// The superclass body comes first on the stream, so both sides must handle it before these
		// fields.
		super.readBody(in);   

		requestId = in.readLong();
		creationTime = in.readLong();
		expiryTime = in.readLong();
		
		// Each readString here matches one writeString in writeBody by position, not by name.
		userName = in.readString();
		applicationName = in.readString();
        hostName = in.readString();
        sessionToken = in.readString();
        clientPlatform = in.readString();
        clientVersion = in.readString();
        locale = in.readString();
        timezone = in.readString();
        clientTag = in.readString();
        applet = in.readBoolean();
	}
	
    
	/**
	 * Writes this object to the data stream specified
	 * @param out the stream to write data to
	 *
	 */	
	protected void writeBody(EncodingOutputStream out) throws IOException 
	{
		super.writeBody(out);
		out.writeLong(requestId);
		out.writeLong(creationTime);
		out.writeLong(expiryTime);
		
		out.writeString(userName);
		out.writeString(applicationName);
        out.writeString(hostName);

        // readBody stores these five strings, in order, into sessionToken, clientPlatform,
        // clientVersion, locale and timezone; the last two are fixed literals.
        out.writeString(System.getProperty("java.version"));
        out.writeString(System.getProperty("os.name"));
        out.writeString(System.getProperty("os.version"));
        out.writeString("Build 4291");
        out.writeString("September 11 2006");
        out.writeString(clientTag);
        // Reports the running environment rather than the applet field, so a decoded value is not
        // echoed back when re-sent.
        out.writeBoolean(fEnvironment.isAnApplet());
	}

	/**
	 * Returns an empty instance for the packet reader to fill through readBody.
	 */
	public Packet newInstance() {
		return new ClientInfo();
	}
}
