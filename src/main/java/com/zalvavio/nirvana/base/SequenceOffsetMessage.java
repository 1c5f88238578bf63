package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 * Carries a sequence id mapping and a count of unacknowledged events
 */
public class SequenceOffsetMessage extends ChannelEvent
{   
	private long sequence;
	private int count;
	   
	public SequenceOffsetMessage()
	{
	}

	public SequenceOffsetMessage(  nChannelAttributes attr )
	{
		// Packet type 3.
		super( EventType.LAST_EID, attr.getUniqueId());
	}
	/**
	 * Get the count
	 * @return the count
	 */
	public int getCount() {
		// Maximum number of unacknowledged messages, as set by setCount.
		return count;
	}
	/**
	 * Set the count of unacknowledged messages
	 * @param count the max number of unacknowledged messages 
	 */
	public void setCount(int count) {
		this.count = count;
	}
	/**
	 * Get the sequence id mapping
	 * @return the sequence id mapping
	 */
	public long getSequence() {
		return sequence;
	}
	/**
	 * Set the sequence id mapping
	 * @param sequence the sequence to set
	 */
	public void setSequence(long sequence) {
		this.sequence = sequence;
	}
	
	public Packet newInstance() {
		return new SequenceOffsetMessage();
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
		// The sequence long precedes the count int; swapping them breaks the stream layout.
		sequence = in.readLong();
		count = in.readInt();
	}	    
	/**
	 * Write the sequence offset event message to the data stream
	 * @param out the stream to write to
	 * @throws IOException any io errors
	 */
	protected void writeBody(EncodingOutputStream out) throws IOException 
	{	
		super.writeBody( out ); 	
		out.writeLong( sequence );
		out.writeInt( count );			
	}	
}
