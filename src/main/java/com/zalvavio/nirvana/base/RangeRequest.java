package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 * Event range request 
 */
public class RangeRequest extends SequencedMessage
{
	protected long startId;
	protected long endId;
	protected long limit;
	protected long fromSeq;
	protected long untilSeq;
	/**
	 * -1 unless a deadline is given; endId and limit stay 0 until their setters are called.
	 */
	protected long deadline = -1;


	public RangeRequest()
	{
	}

	public RangeRequest(  long fromSeq, long startId, long untilSeq, long deadline  )
	{
		// Packet type 14. limit and endId are not part of the constructor.
		super( EventType.COMMIT);

		this.fromSeq = fromSeq;
		this.startId = startId;
		this.untilSeq = untilSeq;
		this.deadline = deadline;
	}

	public RangeRequest(  long fromSeq, long startId, int id, long untilSeq, long deadline  )
	{
		// Same as above, but the id is passed on to SequencedMessage.
		super( EventType.COMMIT, id);

		this.fromSeq = fromSeq;
		this.startId = startId;
		this.untilSeq = untilSeq;
		this.deadline = deadline;
	}
	
	public long getStartId()
	{
		return startId;
	}

	public long getEndId()
	{
		return endId;
	}
	
	public void setEndId(long endId)
	{
		this.endId = endId;
	}
	
	public long getFromSeq() {
		return fromSeq;
	}

	public long getLimit() {
		return limit;
	}

	public void setLimit(long limit) {
		this.limit = limit;
	}

	/**
	 * Returns untilSeq; setTimeStamp sets the same field.
	 */
	public long getTimeStamp()
	{
		return untilSeq;
	}
	
	public void setTimeStamp(long timestamp)
	{
		this.untilSeq = timestamp;
	}
	
	public long getDeadline()
	{
		return deadline;
	}
	
	public void setDeadline(long deadline)
	{
		this.deadline = deadline;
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

		// Six longs in fixed order: startId, endId, limit, fromSeq, untilSeq, deadline.
		startId = in.readLong();
		endId = in.readLong();
		limit = in.readLong();
		fromSeq = in.readLong();
		untilSeq = in.readLong();
		deadline = in.readLong();
	}

	/**
	 * Write this object to the specified stream
	 * @param out the stream to write data to
	 * @throws IOException any errors
	 */
	protected void writeBody(EncodingOutputStream out) throws IOException 
	{
		super.writeBody( out ); 	
		 	
		out.writeLong( startId );
		out.writeLong( endId );
		out.writeLong( limit );

		out.writeLong( fromSeq );
		out.writeLong( untilSeq );

		out.writeLong( deadline );
	}

	public Packet newInstance() {
		return new RangeRequest();
	}
}
