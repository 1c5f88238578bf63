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
	private long channelId;    
	
	public FlagMessage()
	{
		// Packet type 22, also set when the object is created empty for reading.
		super( EventType.FLOW_CONTROL );
	}

	public FlagMessage( long channelId, boolean enabled )
	{
		super( EventType.FLOW_CONTROL );
		this.enabled = enabled;
		this.channelId = channelId;
	}   
	
	public boolean isEnabled()
	{
		return enabled; 
	}
	
	/**
	 * Get the unique id of the channel
	 * @return the channel id
	 */
	public long getChannelId()
	{
		return channelId;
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
		// channel id.
		this.enabled = in.readBoolean();
		this.channelId = in.readLong();
	}
	/**
	 * Write this object to the specified stream
	 * @param out the stream to write data to
	 * @throws IOException any errors
	 */
	protected void writeBody(EncodingOutputStream out) throws IOException
	{
		out.writeBoolean(this.enabled);
		out.writeLong(this.channelId);
	}
	public Packet newInstance() {
		return new FlagMessage();
	}
}
