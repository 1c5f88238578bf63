package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 * Sequenced event
 * 
 */
public class SequencedEvent extends PublishEvent
{
	/**
	 * Starts at -1 in every constructor except the one that takes a type and a SequencedEvent.
	 */
	private long sequence;
	
	public SequencedEvent()
	{
	}
	/**
	 * Create a sequenced event from base event
	 * @param event the event to sequence
	 */
	public SequencedEvent(BasicPublishEvent event)
	{
		// Packet type 10. Arrays and header are shared with the source event, not copied.
		super( EventType.UPDATE, event.getEventId() , event.getTag(), event.getPayload(), event.flags, event.getHeader(), event.getTimeStamp(), event.persistent, event.getExtraData() );
		sequence = -1;
	}
	/**
	 * Create a sequenced event from base event; the type is not used, the event
	 * always gets type 10, a zero ttl and is persistent
	 */
	protected SequencedEvent(int type, BasicPublishEvent event)
	{
		super( EventType.UPDATE, event.getEventId() , event.getTag(), event.getPayload(), event.flags, event.getHeader(), 0, true, event.getExtraData() );
		sequence = -1;
	}	
	/**
	 * Creates the sequenced event from an existing sequenced event and a packet type
	 * @param type the packet type
	 * @param event the event 
	 */
	public SequencedEvent(int type, SequencedEvent event)
	{
		// Keeps both the given type and the source sequence id, unlike the copy constructor below,
		// which resets them to 10 and -1.
		super( type, event.getEventId() , event.getTag(), event.getPayload(), event.flags, event.getHeader(), event.getTimeStamp(), event.persistent, event.getExtraData() );
		sequence = event.getSequenceId();		
	}	
	/**
	 * Create a sequenced event from an existing sequenced event
	 * @param event the event to sequence
	 */
	public SequencedEvent(SequencedEvent event) 
	{
		super( EventType.UPDATE, event.getEventId() , event.getTag(), event.getPayload(), event.flags, event.getHeader(), event.getTimeStamp(), event.persistent, event.getExtraData() );
		sequence = -1;
	}
	/**
	 * Set the id ( sequence id )
	 * @param id the id
	 */		
	public void setId(long id)
	{
		this.sequence = id;
	}
	/**
	 * Always false for a sequenced event
	 */
	public boolean isAsyncFlag() {
		return false;
	}	
	/**
	 * Set the sequence number
	 * @param n the sequence number
	 */
	public void setSequenceNumber(long n) {
		setId(n);
	}
	
	/**
	 * Get the id ( sequence id )
	 * @return the id
	 */		
	public long getId()
	{
		return this.sequence;
	}	
	/**
	 * Get the sequence id
	 * @return the sequence id
	 */	
	public long getSequenceId()
	{
		return getId();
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
		// The sequence id follows the whole PublishEvent body on the wire.
		sequence = in.readLong();
	}
	
	/**
	 * Write a SequencedEvent object instance to the specified stream
	 * @param out the stream to write data to
	 * @throws IOException any errors
	 */
	protected void writeBody(EncodingOutputStream out) throws IOException
	{
		super.writeBody( out );
		// Must stay the last field written so it lines up with readBody.
		out.writeLong( sequence );		
	}

	public Packet newInstance() {
		return new SequencedEvent();
	}
}
