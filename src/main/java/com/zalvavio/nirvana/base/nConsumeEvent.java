package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.client.nEventProperties;

import org.w3c.dom.Document;

/**
 * The nConsumeEvent object is used to nirvana status and transaction events that come back to Consumers.
 */
public class nConsumeEvent
{
    /** String containing class version ********/
    public static String sClassVersion =   "$Name: nirvana_3_1 $ - $Revision: 1.26 $";


    /********** Event tag *************************************************/
    private String eventTag = null;
    /**
     * Raw tag bytes, turned into eventTag on the first getEventTag call using the platform default
     * charset.
     */
    private byte[] tagData = null;
    /********** Event data ************************************************/
    private byte[] eventData = null;
    private Document document = null;
    private nEventProperties properties = null;
    private boolean domEvent = false;
    
    /********** TTL & persistance for this event **************************/
    private long ttl = 0;
    private boolean persistent = true;
    /********** Unique sequence id for this event *************************/
    private long eventId;
    /********** Reference to the channels queue ***************************/
    protected nChannelQueue queue = null;
    /********** Flag to indicate if event has been acked ******************/
    protected boolean acknowledged = false;
    /********** Final event loaded into the queue *************************/
    protected long sequence = -1;
    /********** Signature for the events data *****************************/
    protected byte[] signature = null;
    /**
     * Property whose value becomes the tag when no raw tag bytes were given.
     */
    private static final String sMatrixTag = "com.zalvavio.matrix.conduits.tag";
    
    /**
     * The tag is kept as bytes and decoded on first use.
     */
    public nConsumeEvent(byte[] tag,byte[] eventData)
    {
    	this.tagData = tag;
    	this.eventData = eventData;
    }
    /**
     * nConsumeEvent constructor comment.
     *
     * @param eventTag tag of the event
     * @param eventData event data  
     */
    public nConsumeEvent(String eventTag,byte[] eventData)
    {
        this(eventTag, eventData, false);
    }
    
    /**
     * isDOM only matters to encodeDOM, which does nothing while document is null.
     */
    public nConsumeEvent(String eventTag,byte[] eventData, boolean isDOM)
    {
        this.eventTag = eventTag;
        this.eventData = eventData;
        this.domEvent = isDOM;
    }
    
    public nConsumeEvent(nEventProperties properties,byte[] eventData)
    {
    	this.eventData = eventData;
        this.properties = properties;
    }
    
    public nConsumeEvent(String eventTag,Document document)
    {
    	this.eventTag = eventTag;
        this.document = document;
        this.domEvent = true;
    }

    public nConsumeEvent(nEventProperties properties,Document document)
    {
    	this.properties = properties;
        this.document = document;
        this.domEvent = true;
    }
    
    public boolean isDom()
    {
    	return this.domEvent;
    }
    
    public nEventProperties getProperties()
    {
        return this.properties;
    }
    
    public Document getDocument()
    {
    	return this.document;
    }

    
    /**
     * getEventID method
     *
     * @return long unique sequence id for this event
     */
    public long getEventID()
    {
        return this.eventId;
    }
    /**
     * getEventTag method
     *
     * @return String containing the user defined tag for this event as excepted by the channel.
     */
    public String getEventTag()
    {
    	// The result is cached in eventTag. A property tag overrides a String tag but never a byte
    	// tag.
    	if (this.eventTag == null && tagData != null)
    	{
    		this.eventTag = new String(tagData);
    	}
    	if (this.getProperties() != null)
    	{
    		if (this.getProperties().getString(sMatrixTag) != null && tagData == null)
        	{
        		this.eventTag = this.getProperties().getString(sMatrixTag);
        	}
    	}
        return eventTag;
    }

    /**
     * getEventData method
     * <p>
     * @return byte[] containing the raw byte data for this event, this value should not be used directly. Preference should be given to the listener
     * passed into the subscribe methods. This listener will deliver the data as a String.
     */
    public byte[] getEventData()
    {
        return eventData;
    }
   
    /**
     * getTTL method
     * <p>
     * returns the time until this event will expire, measured in miliseconds. 0 means never.
     * @return long containing the TTL of this event
     */
    public long getTTL()
    {
        return ttl;
    }

    /**
     * setTTL method
     * <p>
     * Sets the time until this event will expire, measured in miliseconds. 0 means never.
     * @param timeToLive long to represent event time expiry
     */
    public void setTTL(long timeToLive)
    {
        ttl=timeToLive;
    }

    /**
     * isPersistant method
     * @return boolean <b>true</b> if event should be persisted to the channels store. <b>false</b> if this event should only be delivered to active connections.
     */
    public boolean isPersistant()
    {
        return persistent;
    }

    /**
     * setPersistant method
     * <p>
     * Set if the event should be persisted to the channels store. <b>false</b> means deliver to active
     * connections only. <b>true</b> means deliver to active connections and any future subscribers (until this event expires)
     * @param val boolean <b>true</b> if event should be persisted to the channels store else false.
     */
    public void setPersistant(boolean val)
    {
        persistent=val;
    }

    /**
     * ack method - acknowledge this event
     * @throws java.io.IOException if an IO error occurs during with the connection to the server
     * @throws Exception if there is no active channel connection
     */
    public void ack() throws Exception
    {
        // Does nothing until dispatchEvent has set the queue. In queue mode every call sends an
        // unsubscribe for this id. Otherwise sendRange covers this id up to sequence, and is sent
        // only once.
        if (queue != null && queue.attributes.getChannelMode() == nConstants.CHAN_MODE_QUEUE)
        {
            queue.sendUnsubscribe(getEventID());
        }
        else if(queue != null && !acknowledged)
        {
            acknowledged = true;
            queue.sendRange(getEventID(), sequence);
        }
    }

    /**
     * rollback method
     * <p>
     * Roll this nQueue back so that this event will be redelivered
     * @throws java.io.IOException if an IO error occurs during with the connection to the server
     * @throws Exception if there is no active channel connection
     */
    public void rollback() throws Exception
    {
        // Shares the acknowledged flag with ack, so outside queue mode only the first of ack or
        // rollback sends anything.
        if (queue != null && queue.attributes.getChannelMode() == nConstants.CHAN_MODE_QUEUE)
        {
            queue.sendSubscribe(getEventID());
        }
        else if(queue != null && !acknowledged)
        {
            acknowledged = true;
            queue.sendSequence(getEventID());
        }
    }
    
    public byte[] getSignature() {
    	return this.signature;
    }

    /**
     * setEventID method
     * <p>
     * Update this events sequence id. (This would screw the channel - use with caution)
     * @param id long containing the sequence id
     */
    protected void setEventID(long id)
    {
        eventId=id;
    }

	/** 
	 * Encodes the DOM document into the event data.
	 */
	protected void encodeDOM(xmlHelper xmlHelper)
	{
		// Moves the document into eventData and drops it, so getDocument returns null afterwards
		// and a second call does nothing.
		if(this.isDom())
	    {
	    	if(this.document!=null)
	    	{
	    		xmlHelper.setDoc(this.document);
	    		eventData=xmlHelper.encode();
	    		document=null;
	    	}
	    }
	}
	
	/** set the signature - used during dispatching */
	protected void setSignature(byte[] value) {
		signature = value;
	}
}
