package com.zalvavio.nirvana.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/***************************************************************************************************
 * A publish class for using compression.<br>
 * <br>
 * This class sends the event onto Nirvana in a compressed form if the event is smaller after
 * compression. The nConsumeEventCompressReader recognises the data as compressed and de-compresses
 * the event. This class allows you to reduce bandwidth if your events contain a lot of repetition.
 * 
 */
public class nConsumeEventCompressWriter implements nEventPublisher
{
    private nAbstractChannel store;
    private nEventPublisher publisher;

    /**
     * Create a nConsumeEventCompressWriter with the given store to write to.
     * 
     * @param c
     *            the store to write the compressed events to
     * @exception nIllegalArgumentException Null channel supplied
     */
    public nConsumeEventCompressWriter(nAbstractChannel c) throws nIllegalArgumentException
    {
        if (c == null)
        {
            throw new nIllegalArgumentException("Null store");
        }
        store = c;
    }

    /**
     * Create a nConsumeEventCompressWriter with the given publisher.
     * 
     * @param p
     *            the publisher
     * @exception nIllegalArgumentException Null nEventPublisher supplied
     */
    public nConsumeEventCompressWriter(nEventPublisher p) throws nIllegalArgumentException
    {
        if (p == null)
        {
            throw new nIllegalArgumentException("Null publisher");
        }
        publisher = p;
    }

    public void publish(nConsumeEvent e) throws nTransactionException,
                                        nSessionPausedException,
                                        nSessionNotConnectedException,
                                        nSecurityException,
                                        nRequestTimedOutException,
                                        nUnexpectedResponseException,
                                        nChannelNotFoundException,
                                        nIllegalArgumentException
    {
        if (e == null)
        {
            throw new nIllegalArgumentException("Null event");
        }
        if (e.getEventData() == null)
        {
            throw new nIllegalArgumentException("Null event data");
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        nConsumeEvent event = e;
        try
        {
            byte[] myEventData = e.getEventData();
            GZIPOutputStream out = new GZIPOutputStream(bout);
            out.write(myEventData);
            out.flush();
            out.finish();
            byte[] newData = bout.toByteArray();
            if (newData.length < myEventData.length)
            {
                nEventProperties props;
                boolean propsSet = e.getProperties() != null;
                if (propsSet)
                {
                    props = new nEventProperties(e.getProperties());
                }
                else
                {
                    props = new nEventProperties();
                    props.put("nrvpub.tag", e.getEventTag());
                }
                props.put("nrvpub.compressed", myEventData.length);
                event = new nConsumeEvent(props, newData);
                event.setTTL(e.getTTL());
                event.setPersistant(e.isPersistant());
            }
        }
        catch (IOException e1)
        {
            throw new nUnexpectedResponseException(e1.getMessage());
        }
        if (publisher == null)
        {
            store.channel.publishEvent(event, null);
        }
        else
        {
            publisher.publish(event);
        }

    }

}
