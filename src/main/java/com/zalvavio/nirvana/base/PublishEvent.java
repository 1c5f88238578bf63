package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.foundation.Message;
import com.zalvavio.foundation.base.EventDictionary;
import com.zalvavio.foundation.base.ProtocolConstants;
import com.zalvavio.nirvana.client.nEventProperties;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

/**
 * Abstract publish event
 * 
 */
public abstract class PublishEvent extends Packet
{
	/** Flag has no value */
	public static final byte FLAG_NONE = 0;
	/** Flag has value 1 */
	public static final byte FLAG_ONE = 1 << 0;
	/** Flag has value 2 */
	public static final byte FLAG_TWO = 1 << 1;
	/** Flag has value 4 */
	public static final byte FLAG_FOUR = 1 << 2;
	/** Flag has value 8 */
	public static final byte FLAG_EIGHT = 1 << 3;
	
	
	/**
	 * Event id is set by the constructor, setEventId or readBody; it travels in the body after the
	 * flags byte.
	 */
	private long eventId;
	/** Message payload */
	protected byte[] buffer;
	/** Message tag */
	protected byte[] tag;
	/** Flags */
	protected byte flags;
	/** Message Header */
	protected EventDictionary properties;
	/** Message TTL */
	protected long ttl = 0;
	/** Persistent event */
	protected boolean persistent = true;
	/** Extra binary data associated with the event */
	protected byte[] extraData;
	/** String version of tag */
	private String tagString = null;

	/** 
	 * Create a publish event
	 */
	public PublishEvent()
	{
	}
	/**
	 * Create an instance
	 * @param type the message type 
	 * @param eventId the event id
	 * @param tag the tag data
	 * @param buffer the actual message
	 * @param flags special message flags
	 * @param header message properties
	 * @param ttl event ttl
	 * @param persistent persistency flag
	 * @param extraData the extra data
	 */
	public PublishEvent (int type, long eventId, byte[] tag, byte[] buffer, byte flags, EventDictionary header, long ttl, boolean persistent, byte[] extraData)
	{
		// Tag, payload, header and extra data are kept by reference, so later changes by the
		// caller show through in this event.
		super(type);
		this.eventId = eventId;
		this.buffer = buffer;
		this.tag = tag;
		this.properties = header;
		this.flags = flags;
		this.ttl = ttl;
		this.persistent = persistent;
		this.extraData = extraData;
	}
 
	/** 
	 * Get the size of the event
	 * @return the size of the event
	 */
	public int getSize()
	{
		// Fixed base of 20 plus tag and payload lengths; the header and extra data are not
		// counted. A 5-byte tag and a 100-byte payload give 125.
		int total = 20;
		if (tag != null)
		{
			total += tag.length;
		}
		if (buffer != null)
		{
			total += buffer.length;
		}
		
		return total;    	
	}

	/**
	 * Get the header
	 * @return the event dictionary
	 */
	public EventDictionary getHeader()
	{
		return properties;
	}
	/**
	 * Set the header
	 * @param header the event header
	 */
	public void setHeader(EventDictionary header) {
		this.properties = header;
	}
	/**
	 * Get the event id
	 * @return the event id
	 */
	public long getEventId()
	{
		return eventId;
	}
	/**
	 * Get the tag
	 * @return the tag
	 */
	public byte[] getTag()
	{
		return tag;
	}
	/**
	 * Get the buffer
	 * @return the payload buffer
	 */
	public byte[] getPayload()
	{
		return buffer;
	}
	/**
	 * Has flag one set
	 * @return true if flag one is set
	 */	
	public boolean hasFlagOne()
	{
		// Tests bit 0 only; other bits in flags are ignored here.
		if((flags &FLAG_ONE) != 0)
			return true;
		return false;
	}
	/**
	 * Has flag two set
	 * @return true if flag two is set
	 */
	public boolean hasFlagTwo()
	{
		if((flags&FLAG_TWO) != 0)
			return true;
		return false;
	}
	/**
	 * Return the timestamp ( this is actually the time to live of the event )
	 * @return the time to live as a timestamp
	 */
	public long getTimeStamp()
	{
		return ttl;
	}
	/**
	 * Set the ttl in milliseconds
	 * @param ttl ttl in milliseconds
	 */
	public void setTimeStamp(long ttl)
	{
		this.ttl = ttl;
	}
	/**
	 * Gets the extra data associated.
	 * 
	 * @return the extra data
	 */
	public byte[] getExtraData() {
		return extraData;
	}
	/**
	 * Get the event persistency
	 * @return event persistency
	 */
	public boolean isCompressed()
	{
		// Returns the persistent flag, the same value written and read as the second boolean of
		// the body.
		return persistent;
	}
    /**
     * Sets whether or not the event is persistent
     * @param persistent true if persistent false if not
     */
	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	/**
	 * Set the event id
	 * @param eventId the event id
	 */
	public void setEventId( long eventId )
	{
		this.eventId = eventId;
	}
	/**
	 * Get the message tag as a String
	 * @return tag as a string
	 */
	public String getDescription()
	{
    	// The decoded tag is cached after the first success, so later changes to tag are not
    	// reflected. If the encoding is unsupported, null is returned and decoding is retried on
    	// the next call.
    	if(tagString == null && this.tag != null )
    	{
    		try
    		{
    			tagString = new String( this.tag, ProtocolConstants.ENCODING );
    		}catch(UnsupportedEncodingException e)
    		{		
    		}
    	}
    	return tagString;
	}
	/**
	 * Produce a verbose (debug) string
	 */
	public String toString() 
	{
		String out = "Nirvana Publish Event \n";
		if( buffer != null )
		{
			out+= "  Buffer size : " + buffer.length + "\n";
		}
		else
		{
			out+= "  Buffer is null\n";
		}
		if( tag != null )
		{
			// Uses the platform default charset, unlike getDescription, so the two can show
			// different text for the same tag.
			out+= "  TAG = " + new String( tag ) + "\n";
		}
		
		out+= "  TTL = " +  ttl + "\n";			

		if( properties != null )
		{
			Enumeration keys = properties.keys();
			while( keys.hasMoreElements() )
			{
				Object k = keys.nextElement();
				// Values that are nested nEventProperties are listed key by key under the outer
				// key; any other value is shown with toString.
				Object v = properties.get( k.toString() );
				if( v instanceof nEventProperties )
				{
					Enumeration objkeys = ((nEventProperties)v).getKeys();
					while( objkeys.hasMoreElements() )
					{
						Object ok = objkeys.nextElement();
						out+=  "      [" + k.toString() +"]: "+ ok.toString() + " = " + ((nEventProperties)v).get(ok.toString()) + "\n";
					}				
				}
				else
				{
					out+=  "    "+  k.toString() + " = " + v.toString() + "\n";
				}
			}
		}		
		return out;
	}
	/**
	 * Read this object from the data stream
	 * @param in the stream to read data from
	 * @throws IOException any io io errors
	 * @throws ClassNotFoundException any class errors
	 */	
	protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
	{
		// Field order must match writeBody exactly: header flag, persistent, flags, eventId, ttl,
		// optional dictionary, tag, payload, extra data.
		boolean readInHeader = in.readBoolean();
		persistent = in.readBoolean();
		flags = in.readByte();
		eventId = in.readLong();
		ttl = in.readLong();
		if(readInHeader)
		{
			properties = new EventDictionary();
			properties.readFrom(in);
		}
		tag = in.readBytes();
		buffer = in.readBytes();
		extraData = in.readBytes();
		// A zero-length extra data array is read back as null, so callers see null rather than an
		// empty array.
		if (extraData.length == 0)
			extraData = null;
	}
	
    /**
	 * Writes this object to the data stream specified
	 * @param out the stream to write data to
     * @throws IOException any io field errors
	 */	
	protected void writeBody(EncodingOutputStream out) throws IOException
	{
		// The presence flag goes first so the reader knows whether a dictionary follows the two
		// longs.
		boolean writeDict = (properties != null);
		
		out.writeBoolean(writeDict);
		out.writeBoolean(persistent);
		out.writeByte(flags);
		out.writeLong(eventId);
		out.writeLong(ttl);
		if(writeDict)
		{
			properties.writeTo(out);
		}
		out.writeByteArray(tag);
		out.writeByteArray(buffer);
		out.writeByteArray(extraData);
	}
	/**
	 * Copies the object into a new instance of the object
	 * @return the copied object
	 */
	public Message copy()
	{
		try
		{
			// The clone is taken before releasePayload is called on this object.
			PublishEvent evt = (PublishEvent)this.clone();
			this.releasePayload();
			evt.clearPayload();
			
			if(this.properties != null )
			{
				// The copy gets its own EventDictionary filled from this one instead of sharing
				// the original instance.
				EventDictionary newD = new EventDictionary();
				newD.replaceWith(this.properties, true);
				evt.properties = newD;
			}
			else
			{
				evt.properties = null;
			}
			return evt;
			
		}catch(Exception e)
		{
			// Any failure is printed and the method returns null, so callers must handle a null
			// copy.
			e.printStackTrace();
		}
		return null;
	}	
}
