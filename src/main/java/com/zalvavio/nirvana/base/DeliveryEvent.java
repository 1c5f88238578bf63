package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 * A delivery event 
 */
public class DeliveryEvent extends SequencedEvent
{
	private int count;
	private byte[] data;
	private String dataString=null;
	private long timestamp;
	private boolean compressed;
	   
	public DeliveryEvent(){}

	public DeliveryEvent( SequencedEvent evt, int count, byte[] data, long timestamp, boolean compressed  )
	{
		// Packet type 11. The sequence id is taken from evt, not reset.
		super( EventType.UPDATE_ALT, evt );
		this.count = count;
		this.data = data;
		this.compressed = compressed;
		this.timestamp = timestamp;
	}

	/**
	 * Decrement the delivery count
	 */
	public void decrementCount()
	{
		// There is no lower bound, so repeated calls can take the count below zero.
		count--;
	}
	/**
	 * Get the delivery count
	 * @return the delivery count
	 */
	public int getCount()
	{
		return count;
	}

	/**
	 * Return the data as a String
	 * @return the data as a String
	 */
	public String getDataString()
	{
		if( dataString == null )
		{
			// Decoded with the platform default charset and cached on first use; data must not be
			// null here.
			dataString = new String(data);
		}
		return dataString;
	}

	/**
	 * Get the timestamp
	 * @return timestamp of the event
	 * 
	 */
	public long getTimestamp()
	{
		return timestamp;
	}
	
	public boolean isCompressed2()
	{
		return compressed;
	}

	/**
	 * Read the object from the data stream 
	 * @param in the stream to read from
	 * @throws IOException any io errors
	 * @throws ClassNotFoundException any class errors
	 */	

	protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
	{
		super.readBody( in );
		
		// Read after the SequencedEvent body and its sequence id, in the same order as writeBody.
		count = in.readInt();
		data = in.readBytes();
		compressed = in.readBoolean();
		timestamp = in.readLong();
	}
	/**
	 * Write this object to the specified stream
	 * @param out the stream to write data to
	 * @throws IOException any errors
	 */
	protected void writeBody(EncodingOutputStream out) throws IOException
	{
		super.writeBody( out );
		
		out.writeInt(count);
		out.writeByteArray(data);
		out.writeBoolean(compressed);
		out.writeLong(timestamp);
	}

	public Packet newInstance() {
		return new DeliveryEvent();
	}
}
