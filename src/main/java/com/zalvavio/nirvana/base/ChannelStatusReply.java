package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 *	Reply carrying the status of a channel
 */
public class ChannelStatusReply extends ChannelEvent
{
	/**
	 * Status values are set by the sender through the setters and carried after the ChannelEvent
	 * body.
	 */
	private int queueDepth;
	private int batchSize;
	private long firstSeq;
	private long lastSeq;
	private long timestamp;
	   
	/**
	 * No-arg constructor used by newInstance; all fields are then filled by readBody.
	 */
	public ChannelStatusReply()
	{
	}

	public ChannelStatusReply(  nChannelAttributes attr )
	{
		// Packet type 34; only the unique id of the attributes is kept.
		super( EventType.QUEUE_DETAILS, attr.getUniqueId());
	}
		
	/**
	 * Get the queue depth
	 * @return the queue depth
	 */
	public int getQueueDepth() {
		return queueDepth;
	}
	/**
	 * Get the batch size
	 * @return the current batching value
	 */
	public int getBatchSize() {
		return batchSize;
	}
	/**
	 * Get the timestamp
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}
	/**
	 * Get the first sequence id 
	 * @return the first sequence id
	 */
	public long getFirstSeq() {
		return firstSeq;
	}
	/**
	 * Get the current channels last sequence id
	 * @return the last sequence id
	 */
	public long getLastSeq() {
		return lastSeq;
	}
	/**
	 * Set the queue depth
	 * @param i the queue depth
	 */
	public void setQueueDepth(int i) {
		queueDepth = i;
	}
	/**
	 * Set the batch size
	 * @param i the batch size
	 */
	public void setBatchSize(int i) {
		batchSize = i;
	}
	/**
	 * Set the first sequence id 
	 * @param l the first seq id
	 */
	public void setFirstSeq(long l) {
		firstSeq = l;
	}
	/**
	 * Set the last sequence id
	 * @param l the last seq id
	 */
	public void setLastSeq(long l) {
		lastSeq = l;
	}
	/**
	 * Set the timestamp
	 * @param l the timestamp
	 */
	public void setTimestamp(long l) {
		timestamp = l;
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
		
		// Order must match writeBody: queue depth and batch size as ints, then first sequence,
		// last sequence and timestamp as longs.
		setQueueDepth( in.readInt() );
		setBatchSize( in.readInt() );

		setFirstSeq( in.readLong() );
		setLastSeq( in.readLong() );
		
		setTimestamp( in.readLong() ); 		
	}
	
	/**
	 * Write this object to the specified stream
	 * @param out the stream to write data to
	 * @throws IOException any errors
	 */
	protected void writeBody(EncodingOutputStream out) throws IOException
	{
		super.writeBody( out );
		out.writeInt( getQueueDepth() );
		out.writeInt( getBatchSize() );
		
		out.writeLong( getFirstSeq() );
		out.writeLong( getLastSeq() );

		out.writeLong( getTimestamp() );
	}

	public Packet newInstance() {
		return new ChannelStatusReply();
	}

}
