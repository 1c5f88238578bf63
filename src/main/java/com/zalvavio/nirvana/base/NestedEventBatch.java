package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.foundation.RangeVector;

import java.io.IOException;

/**
 * A nested event batch
 */
public class NestedEventBatch extends SequencedMessage
{
	protected long baseSeq;
	protected RangeVector entries;
	protected long firstSeq;
	protected long lastSeq;
	protected long deadline = -1;

	public NestedEventBatch()
	{
    }

    public NestedEventBatch( long firstSeq, RangeVector entries, long baseSeq, long lastSeq, long deadline )
    {
        // Packet type 20. The constructor takes firstSeq first, but the stream writes firstSeq
        // then baseSeq.
        super( EventType.TX_COMMIT );
        this.baseSeq = baseSeq;
        this.entries = entries;
		this.firstSeq = firstSeq;
		this.lastSeq = lastSeq;
		this.deadline = deadline;
    }
	/**
	 * Get the base sequence id
	 * @return the base sequence id 
	 */
	public long getBaseSeq()
	{
		return baseSeq;
	}
	/**
	 * Get the last sequence id of the batch
	 * @return the last sequence id
	 */
	public long getTimeStamp()
	{
		// Returns the last sequence id of the batch.
		return lastSeq;
	}
	/**
	 * Get the entries in this batch
	 * @return the request batch 
	 */
    public RangeVector getEntries()
    {
        return entries;
    }
	/**
	 * Get the first sequence id in the batch
	 * @return the first seqence id in the batch
	 */
	public long getFirstSeq()
	{
		return firstSeq;
	}
	/**
	 * Get the timeout of the batch
	 * @return the timeout for the batch
	 */
	public long getDeadline()
	{
		return deadline;
	}
	
	/**
	 * Write this object to the specified stream
	 * @param out the stream to write data to
	 * @throws IOException any errors
	 */
	protected void writeBody(EncodingOutputStream out) throws IOException
	{
		super.writeBody( out );
		
		out.writeLong( firstSeq );
		out.writeLong( baseSeq );
		
		// entries must be set and must hold only BasicPublishEvent instances, otherwise this
		// throws.
		out.writeInt( entries.size() );
		
		for(int i = 0; i < entries.size(); i++)
		{
		    BasicPublishEvent bpe = (BasicPublishEvent)entries.elementAt(i);
		    // Each entry is written as a whole packet with writeTo and read back with readFrom,
		    // not as a bare body.
		    bpe.writeTo(out);
		}

		out.writeLong( lastSeq );
		out.writeLong( deadline );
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
		
		firstSeq = in.readLong();
		baseSeq = in.readLong();
		
		// A negative size gives an empty, non-null list.
		int size = in.readInt();
		
		entries = new RangeVector();
		
		for(int i = 0; i < size; i++)
		{
            // Every entry is read into a new BasicPublishEvent, whatever subclass was written.
            Packet p = new BasicPublishEvent();
			p.readFrom(in);
            entries.add(p);
		}

		lastSeq = in.readLong();
		deadline = in.readLong();
	}

	public Packet newInstance() {
		return new NestedEventBatch();
	}
}
