package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.foundation.base.EventDictionary;

import java.io.IOException;

/**
 * Non sequenced publish event
 */
public class BasicPublishEvent extends PublishEvent
{
	/** 
	 * Create a basic publish event
	 */
	public BasicPublishEvent()
	{		
	}
	/** 
	 * Create a basic publish event
     * @param eventId The event id
     * @param tag The tag
     * @param buffer The buffer
	 * @param flags special message flag
	 * @param header message properties
	 * @param ttl event ttl
	 * @param persistent persistency flag
	 * @param extraData the extra data
	 */
	public BasicPublishEvent(long eventId, byte[] tag, byte[] buffer, byte flags, EventDictionary header, long ttl, boolean persistent, byte[] extraData)
	{
		// Packet type 9. The body layout is exactly that of PublishEvent.
		super( EventType.PUBLISH_REQUEST, eventId, tag, buffer, flags, header, ttl, persistent, extraData);
	}	
	
	/**
	 * Read the object from the data stream
	 * @param in the stream to read from
	 * @throws IOException any io errors
	 * @throws ClassNotFoundException any class errors
	 */	 
	protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
	{
		// Adds no fields. NestedEventBatch reads every entry back as this class.
		super.readBody( in );			
	}

	/**
	 * Write this object to the specified stream
	 * @param out the stream to write data to
	 * @throws IOException any errors
	 */
	protected void writeBody(EncodingOutputStream out) throws IOException
	{
		super.writeBody( out );	
	}
	public Packet newInstance() {
		return new BasicPublishEvent();
	}
}
