package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 * Flag message
 */
public class FlagMessage extends Packet
{
	public final static boolean ENABLED = true;
	public final static boolean DISABLED = false;
	private boolean enabled;
	private long timestamp;    
	
	public FlagMessage()
	{
		// Packet type 22, also set when the object is created empty for reading.
		super( EventType.FLOW_CONTROL );
	}

	public FlagMessage( long timestamp, boolean enabled )
	{
		super( EventType.FLOW_CONTROL );
		this.enabled = enabled;
		this.timestamp = timestamp;
	}   
	
	public boolean isEnabled()
	{
		return enabled; 
	}
	
	/**
	 * Get the timestamp
	 * @return the timestamp
	 */
	public long getTimestamp()
	{
		return timestamp;
	}   
	/**
	 * Read the object from the data stream
	 * @param in the stream to read from
	 * @throws IOException any io errors
	 * @throws ClassNotFoundException any class errors
	 */
	protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
	{
		// Reads no superclass body, so the body is just the enabled flag followed by the
		// timestamp.
		this.enabled = in.readBoolean();
		this.timestamp = in.readLong();
	}
	/**
	 * Write this object to the specified stream
	 * @param out the stream to write data to
	 * @throws IOException any errors
	 */
	protected void writeBody(EncodingOutputStream out) throws IOException
	{
		out.writeBoolean(this.enabled);
		out.writeLong(this.timestamp);
	}
	public Packet newInstance() {
		return new FlagMessage();
	}
}
