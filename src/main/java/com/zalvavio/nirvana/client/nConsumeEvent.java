package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.ProtocolConstants;
import com.zalvavio.foundation.utils.xmlHelper;

import java.util.Enumeration;

import org.w3c.dom.Document;

/**
 * A consume event carrying byte or DOM data, optionally with properties and a signature.
 */
public class nConsumeEvent extends com.zalvavio.nirvana.base.nConsumeEvent
{
        /** Create Enterprise Server consume event with a byte tag and byte data
     * 
     * @param eventTag
     *            the tag
     * @param eventData
     *            the data
     */
    public nConsumeEvent(byte [] eventTag, byte[] eventData)
    {
        super(eventTag, eventData);
    }

        /** Create Enterprise Server consume event with a tag and byte data
     * 
     * @param eventTag
     *            the tag
     * @param eventData
     *            the data
     */
    public nConsumeEvent(String eventTag, byte[] eventData)
    {
        super(eventTag, eventData, false);
    }

    public nConsumeEvent(String eventTag, byte[] eventData, boolean compressed)
    {
        super(eventTag, eventData, compressed);
    }


    /** Create Enterprise Server consume event with a property and byte data
     * 
     * @param eventProperty
     *            an event property
     * @param eventData
     *            the data
     */
    public nConsumeEvent(nEventProperties eventProperty, byte[] eventData)
    {
    	super(eventProperty, eventData);
    }


    /** Create Enterprise Server consume event with a tag and DOM data
     * 
     * @param eventTag
     *            the tag
     * @param eventData
     *            the DOM data
     */
    public nConsumeEvent(String eventTag, Document eventData)
    {
    	super(eventTag, eventData);
    }

    /** Create Enterprise Server consume event with a property and DOM data
     * 
     * @param eventProperty
     *            the event properties
     * @param eventData
     *            the DOM data
     */
    public nConsumeEvent(nEventProperties eventProperty, Document eventData)
    {
    	super(eventProperty, eventData);
    }




	/**
     * Returns true if this is a DOM based event
     * 
     * @return true if this is a DOM based event
     */
    public boolean isDom()
    {
    	return super.isDom();
    }

    /**
     * Return the associated properties for this event, or null if there are none
     * 
     * @return nEventProperties
     */
    public nEventProperties getProperties()
    {
    	return super.getProperties();
    }

    /**
     * If the event is a DOM event
     * 
     * @return the DOM document of the event if it is a DOM event
     */
    public Document getDocument()
    {
    	return super.getDocument();
    }

    /**
     * Get the unique event id associated with the consume event.
     * 
     * @return the event id
     */
    public long getEventID()
    {
    	return super.getEventID();
    }

    /**
     * Get the tag associated with the event.
     * 
     * @return the event tag
     */
    public String getEventTag()
    {
    	return super.getEventTag();
    }

    /**
     * Get the data associated with the event
     * 
     * @return the event data
     */
    public byte[] getEventData()
    {
    	return super.getEventData();
    }

    /**
     * Get the set time to live value (in milliseconds) of the consume event
     * 
     * @return the time to live value
     */
    public long getTTL()
    {
    	return super.getTTL();
    }

    /**
     * Set the time to live value (in milliseconds) of the event.
     * 
     * @param l
     *            the TTL value
     */
    public void setTTL(long l)
    {
    	super.setTTL(l);
    }

    /**
     * Get if this event is persistent.
     * 
     * @return true if the event is going to be persistent
     */
    public boolean isPersistant()
    {
    	return super.isPersistant();
    }

    /**
     * Set if the event is going to be persistent.
     * 
     * @param persistant
     */
    public void setPersistant(boolean persistant)
    {
    	super.setPersistant(persistant);
    }

    /**
     * Acknowledge the event
     * 
     * @throws Exception
     */
    public void ack() throws Exception
    {
            super.ack();
    }

    /**
     * Fault the event
     * 
     * @throws Exception
     */
    public void rollback() throws Exception
    {
            super.rollback();
    }

    

    

    /**
     * Method to return the signature of the event if present or null if it is not signed
     * 
     * @return a byte array signature or null
     */
    public byte[] getSignature()
    {
        return super.getSignature();
    }

    /**
     * Method to do the signing of a message using the specified nMessageSigner
     * 
     * @param signer
     *            A message signer to use
     * @return a byte array signature or null
     * @throws Exception
     */
    public byte[] sign(nMessageSigner signer) throws Exception
    {

        if (getEventTag() != null)
        {
            signer.update(getEventTag().getBytes(ProtocolConstants.ENCODING));
        }
        if (getEventData() != null)
        {
            signer.update(getEventData());
        }
        if (getProperties() != null)
        {
            Enumeration en = getProperties().getKeys();
            while (en.hasMoreElements())
            {
                String key = en.nextElement().toString();
                Object o = getProperties().get(key);
                signer.update(key.getBytes(ProtocolConstants.ENCODING));
                signer.update(o.toString().getBytes(ProtocolConstants.ENCODING));
            }
        }
        return signer.sign();
    }

    /**
     * Get a string containing the name of the channel this event was received from
     * 
     * @return the name of the channel or null if the constructor was used
     */
    public String getChannelName()
    {
        if (queue != null)
        {
            return ((nChannelImpl) queue).getChannelName();
        }
        return null;
    }

    /**
     * Get a string containing the full name of the channel this event was received from.
     * 
     * @return the name of the channel or null if the constructor was used
     * @throws nBaseClientException
     */
    public String getFullChannelName() throws nBaseClientException
    {
        if (queue != null)
        {
            return ((nChannelImpl) queue).getAttributes().getFullName();
        }
        return null;
    }

    /**
     * Method to do the validation of a signed message using the specified nMessageValidator
     * 
     * @param validator
     *            A message validator to use
     * @return the result of the validator's check
     * @throws Exception
     */
    public synchronized Object validate(nMessageValidator validator) throws Exception
    {
        if (signature == null)
        {
            throw new nIllegalArgumentException("No signature found");
        }
        validator.start(signature);
        if (getEventTag() != null)
        {
            validator.update(getEventTag().getBytes(ProtocolConstants.ENCODING));
        }
        if (getEventData() != null)
        {
            validator.update(getEventData());
        }
        if (getProperties() != null)
        {
            Enumeration en = getProperties().getKeys();
            while (en.hasMoreElements())
            {
                String key = en.nextElement().toString();
                Object o = getProperties().get(key);
                if (key.startsWith("nrvpub.") || key.startsWith("nrvjoin."))
                {
                    continue;
                }
                validator.update(key.getBytes(ProtocolConstants.ENCODING));
                validator.update(o.toString().getBytes(ProtocolConstants.ENCODING));
            }
        }
        Object retVal = validator.check(signature);
        validator.stop();
        return retVal;
    }

 
   

    protected void encodeDomEvent(xmlHelper h)
    {
    	if (!isDom())
        {
            return;
        }
        super.encodeDOM(h);

    }

    protected void setEventID(long l)
    {
    	super.setEventID(l);
    }

    protected void setChannelImpl(nChannelImpl q)
    {
    	this.queue=q;
    }

    protected void setEventIndex(long l)
    {
    	this.sequence=l;
    }

    protected void setSignature(byte[] signature)
    {
    	super.setSignature(signature);
    }
}
