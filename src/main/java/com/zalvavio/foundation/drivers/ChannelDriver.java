package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.CompositeName;
import com.zalvavio.foundation.Logger;
import com.zalvavio.foundation.ProtocolHandler;
import com.zalvavio.foundation.base.BaseObject;
import com.zalvavio.foundation.base.FoundationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base Channel Driver class
 */
public abstract class ChannelDriver extends BaseObject
{
	/**
	 * Stays -1 until a subclass sets it.
	 */
	protected int state = -1;
	protected String name = null;
	protected String originalName = null;
	protected ProtocolHandler manager = null;
	/**
	 * Stays "Unknown" until a subclass sets a type.
	 */
	protected String driverType = new String("Unknown");
	protected Endpoint address;
	protected DriverListener listener = null;
	protected String identity;
	protected CompositeName subject=null;

	/**
	 * Constructor for use by the sub-classes
	 *
	 * @param m Protocol handler reference.
	 */
	public ChannelDriver(ProtocolHandler m) { super(); manager = m; }

	/**
	 * Authenticates the Channel Driver through the protocol handler.
	 */
	public void authenticate() throws IOException, FoundationException
	{
		// Fails unless the handler's open result reports authenticated. The message includes the
		// host and the subject, which may be null.
		if(!manager.open(this).isActive()==true)
			throw new FoundationException("An error occured while authenticating driver "+ getHost()+ " with Subject "+ getSubject());
	}
	/**
	 * Receives general events; this implementation ignores them.
	 */
	public void onEvent(String event, Object[] args) throws FoundationException
	{
	}

	/**
	 * Returns the listener for driver changes.
	 */
	public DriverListener getListener() { return listener; }

	/**
	 * Returns a reference to the current InputStream.
	 */
	abstract public InputStream getInputStream() throws IOException;

	/**
	 * Returns a reference to the current OutputStream.
	 */
	abstract public OutputStream getOutputStream() throws IOException;


	/**
	 * This method used to set the capacity for the underlying protocol.
	 * @param cap the capacity size
	 */
	public abstract void setCapacity(int cap);

	/**
	 * Returns the buffer size of the underlying protocol.
	 */
	public abstract int getBufferSize();

	/**
	 * For some drivers, this tells the developer if the connection is
	 * open and hasn't disconnected yet.
	 * @return true if you <b>believe</b> the connection to still be in an "ok"
	 * state.
	 */
	public abstract boolean isOpen();
	/**
	 * Returns the address of the host (if applicable)
	 */
	public abstract String getHost();

	/**
	     * Returns the protocol specific properties. This implementation returns null.
	     * @param property The property for which to return a protocol specific instance.
	     *
	     */
	public Object getProperty(String property) { return null; }

	/**
	 * Returns the name on the local side of the connection.
	 */
	public abstract String getLocalName();

	/**
	 * Returns the remote port number at the other end of the connection.
	 */
	public abstract int getRemotePort();


	/**
	 * Close the driver and notify the listener.
	 */
	public void release() throws IOException, FoundationException
	{
		// The listener is notified only after the manager closes the driver. If close throws, no
		// notification is sent.
		manager.close(this);
		notifyListener();
	}

	/**
	 * Tell the listener that something changed.
	 */
	protected void notifyListener()
	{
		// With no listener registered, changes go unreported.
		if(listener!=null) listener.driverChanged(this);
	}

	/**
	 * Returns the subject of the connection or null if not set
	 */
	public CompositeName getSubject(){ return subject; }
	/**
		 * Sets the subject of this connection.
		 */
		public void setSubject(CompositeName subject)
		{
			this.subject=subject;
		}

	/**
	 * Returns the state of the driver.
	 */
	public int getState() { return state; }

	/**
	 * Return the type of the driver as a short name (string) name
	 */
	public String getDriverType() { return driverType; }

	/**
	 * Returns the protocol Address information in raw form for this channel driver.
	 *
	 */
	abstract public Endpoint getAddress();

	/**
	 * Sets the identity of the remote connection.
	 */
	public void setIdentity(String i){ identity = i; }

	/**
	 * The protocol name for getAddress: the identity when one is set, else the driver type.
	 */
	protected String protocolName() { return identity != null ? identity : driverType; }

	/**
	 * Set the driver's name. The first name set is also kept as the original name.
	 */
	protected void setName(String aname)
	{
		name = aname;
		// Only the first name is kept as originalName. Later renames change name alone.
		if(originalName==null) originalName = name;
	}

	/**
	 * Logs a driver debug message when Endpoint.debug is set.
	 */
	public static void debug(String s)
	{
		 // Output appears only while Endpoint.debug is set. Callers also check
		 // Logger.isLoggable(Logger.INFORMATIVE) before building the message.
		 if(Endpoint.debug)
			Logger.log(Logger.INFORMATIVE, "sample-Vendor:Driver Debug> "+s);
	}
}
