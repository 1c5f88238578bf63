package com.zalvavio.nirvana.client;

/***************************************************************************************************
 * A class that can be used with nAbstractChannel or nEventPublisher to fragment events before
 * sending to the server.<br>
 * <br>
 * This class will break up events into smaller sizes before sending to the server.
 * 
 */
public class nConsumeEventFragementWriter implements nEventPublisher
{
    private nAbstractChannel channel;
    private nEventPublisher publisher;
    private int maxSize;

    /**
     * Create a nConsumeEventFragementWriter to fragment events before writing them to the store.
     * 
     * @param c
     *            the store to write to
     * @param size
     *            the fragmentation chunk size - this is the number of bytes of event data
     *            per fragment.
     * @exception nIllegalArgumentException Null channel supplied, max size less then or equal to 0
     */
    public nConsumeEventFragementWriter(nAbstractChannel c, int size) throws nIllegalArgumentException
    {
        if (size <= 0)
        {
            throw new nIllegalArgumentException("Max size is the number of bytes per event to be sent to the server, must be greater then 0");
        }
        if (c == null)
        {
            throw new nIllegalArgumentException("Null store");
        }
        channel = c;
        maxSize = size;

    }

    /**
     * Create a nConsumeEventFragementWriter to fragment events before writing them to the
     * publisher.
     * 
     * @param p
     *            the publisher to write to
     * @param size
     *            the fragmentation chunk size - this is the number of bytes of event data
     *            per fragment.
     * @exception nIllegalArgumentException Null nEventPublisher supplied, max size less then or equal to 0
     */
    public nConsumeEventFragementWriter(nEventPublisher p, int size) throws nIllegalArgumentException
    {
        if (size <= 0)
        {
            throw new nIllegalArgumentException("Max size is the number of bytes per event to be sent to the server, must be greater then 0");
        }
        if (p == null)
        {
            throw new nIllegalArgumentException("Null store");
        }
        publisher = p;
        maxSize = size;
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
        byte[] myEventData = e.getEventData();
        if (myEventData.length > maxSize)
        {
            int count = myEventData.length / maxSize;
            if ((myEventData.length % maxSize) != 0)
            {
                count++;
            }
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
            props.put("nrvpub.fragments", count - 1);
            nTransaction trans = null;
            if (publisher == null)
            {
                trans = nTransactionFactory.create(new nTransactionAttributes(channel));
            }
            int size = maxSize;
            for (int i = 0; i < count; i++)
            {
                // calculate bounds
                if ((i + 1) * maxSize > myEventData.length)
                {
                    size = myEventData.length - (i * maxSize);
                }
                byte[] data = new byte[size];
                System.arraycopy(myEventData, i * maxSize, data, 0, data.length);
                props.put("nrvpub.fragementcount", i);
                nConsumeEvent ev = new nConsumeEvent(props, data);
                ev.setTTL(e.getTTL());
                ev.setPersistant(e.isPersistant());
                if (publisher == null)
                {
                    trans.publish(ev);
                }
                else
                {
                    publisher.publish(ev);
                }
                props = new nEventProperties();
            }
            // commit the fragments
            if (publisher == null)
            {
                trans.commit();
            }
        }
        else
        {
            if (publisher == null)
            {
                nTransaction trans = nTransactionFactory.create(new nTransactionAttributes(channel));
                trans.publish(e);
                trans.commit();
            }
            else
            {
                publisher.publish(e);
            }
        }
    }

}
