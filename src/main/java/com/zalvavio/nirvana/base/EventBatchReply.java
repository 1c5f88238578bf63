package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;
import java.util.ArrayList;

/**
 *	Reply carrying a batch of events
 */
public class EventBatchReply extends ChannelEvent
{   
	/**
	 * Null when no events were set or when zero events were read.
	 */
	protected SequencedEvent[] events;
	protected int fromIndex;
	protected int toIndex;  
	protected boolean complete;
	protected String label; 
	
	public EventBatchReply()
	{
	}

	public EventBatchReply(  nChannelAttributes attr,
			int fromIndex, int toIndex, boolean complete, String label)
	{
		// Packet type 35.
		super( EventType.PEEK, attr.getUniqueId());
		this.fromIndex = fromIndex;
		this.toIndex = toIndex;
		this.complete = complete;
		this.label = label;
	}
	/**
	 * Is the batch complete
	 * @return true if batch is complete false if it was truncated
	 */
	public boolean isComplete() {
		return complete;
	}
	
	/**
	 * Get from index
	 * @return the from index
	 */
	public int getFromIndex() {
		return fromIndex;
	}
	/**
	 * Set the from index
	 * @param fromIndex the from index
	 */
	public void setFromIndex(int fromIndex) {
		this.fromIndex = fromIndex;
	}
	/**
	 * Get the to index
	 * @return the to index
	 */
	public int getToIndex() {
		return toIndex;
	}
	/**
	 * Set the to index
	 * @param toIndex the to index
	 */
	public void setToIndex(int toIndex) {
		this.toIndex = toIndex;
	}
	/**
	 * Set whether the reply is complete or truncated
	 * @param complete true if complete
	 */
	public void setComplete(boolean complete) {
		this.complete = complete;
	}
	/**
	 * Get the reply label
	 */
	public String getLabel() {
		return label;
	}	

	/**
	 * Get the events
	 * @return event array
	 */
	public SequencedEvent[] getEvents() 
	{
		return events;
	}
	/**
	 * Set the events
	 * @param evts the event array
	 * 
	 */
	public void setEvents(SequencedEvent[] evts) 
	{
		this.events = evts;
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
		
		// Index ints, the complete flag and the label come before the event count.
		fromIndex = in.readInt();
		toIndex = in.readInt();
		complete = in.readBoolean();
		label = in.readString();
		int count = in.readInt();
		// A count of zero or less leaves events unchanged, so an empty array that is written reads
		// back as null.
		if (count > 0)
		{
			ArrayList read = new ArrayList();
			int i = 0;
			while( i < count )
			{
				// Every object in the stream must be a SequencedEvent or a subclass, otherwise the
				// cast throws.
				read.add( (SequencedEvent)in.readObject() );
				i++;
			}
			events = (SequencedEvent[]) read.toArray(new SequencedEvent[read.size()]);
		}
	}
		
	/**
	 * Write this object to the specified stream
	 * @param out the stream to write data to
	 * @throws IOException any errors
	 */
	protected void writeBody(EncodingOutputStream out) throws IOException
	{
		super.writeBody( out );
		out.writeInt(getFromIndex() );
		out.writeInt(getToIndex());
		out.writeBoolean(isComplete());
		out.writeString(getLabel());
		if (events == null)
		{
			out.writeInt(0);
		}
		else
		{
			out.writeInt( events.length );
			int i = 0;
			while( i < events.length )
			{
				// Events are written with writeEvent and read back with readObject; the two must
				// stay paired.
				out.writeEvent( events[i] );
				i++;
			}
		}
	}	
    
	public Packet newInstance() {
		return new EventBatchReply();
	}
}
