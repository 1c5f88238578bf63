/*
 * Gives client code one public handle on a channel and forwards nearly every call to the
 * nChannelImpl held in the inherited channel field. Most methods check their arguments first, such
 * as nulls, an eid below 0 or -1, or a reversed range, and throw nIllegalArgumentException before
 * any request is sent. The method groups cover iterators, purges, joins, publishing, subscribing,
 * named objects and connection listeners. Each group works through overloads that fill in defaults
 * and call one fullest form. The only state this class writes is the xmlDocHelper field, which the
 * publish methods create lazily and reuse across calls.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.base.Packet;
import com.zalvavio.nirvana.base.SequencedEvent;
import com.zalvavio.nirvana.base.nClientChannelList;

import org.w3c.dom.Document;

/**
 * The constructor hands its nChannelImpl to the superclass, and every method here reaches it
 * through the inherited channel field. The wrapper itself adds only argument checks, default
 * values and the shared XML helper.
 */
public class nChannel extends nAbstractChannel
{

    /**
     * Being protected, the constructor can only be called from this package or from subclasses, so
     * client code receives instances from elsewhere rather than building them.
     */
    protected nChannel(nChannelImpl c)
    {
        super(c);
    }

    /**
     * Forwards the packet unchanged; any session or timeout exception from the impl passes
     * straight to the caller.
     */
    protected Packet sendRequest(Packet r) 
    throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
    {
        return  channel.sendRequest(r);
    }

    public nChannelAttributes getChannelAttributes() 
    {
        // Returns the impl's client-side attributes object as is, so changes made through it act
        // on the impl's own instance.
        return channel.getAttributes();
    }

    protected com.zalvavio.nirvana.base.nChannelAttributes getBaseChannelAttributes()
    {
        // Unwraps the client attributes to their delegate field, which has the base-package
        // nChannelAttributes type this method declares.
        return channel.getAttributes().delegate;
    }

    public nChannelIterator createIterator()
    {
        // Routes to createIterator(String, long) with the same defaults described there, so all
        // three short overloads build their iterator in one place.
        return createIterator(null, 0);
    }

    public nChannelIterator createIterator(String selector)
    {
        // Keeps the default eid of 0 and only passes the selector through; a null selector here is
        // the same as calling createIterator().
        return createIterator(selector, 0);
    }

    public nChannelIterator createIterator( long eid)
    {
        // Passes a null selector, so no filter is applied and only the start position changes.
        return createIterator(null, eid);
    }

    /**
     * A null selector and an eid of 0 are the defaults the shorter overloads pass. No named object is
     * attached.
     */
    public nChannelIterator createIterator( String selector, long eid)
    {
        // The iterator receives this wrapper rather than the impl, so its requests come back
        // through methods of this class such as sendRequest.
        return new nChannelIterator( this, eid, selector, null);
    }

    /**
     * Issues one request of its own and then calls the two-argument named-object overload, which
     * sends a holdEventRange request. Two requests therefore go out, in that order, before the
     * iterator exists.
     */
    public nChannelIterator createIterator( nNamedObject nObject)
    {
        // Failures here are ignored; the iterator is created regardless
        try
        {
            // Long.MIN_VALUE is passed as given; any declared failure is dropped by the empty
            // catch blocks below.
            channel.sendSequence(Long.MIN_VALUE);
        }
        catch (nSessionNotConnectedException e)
        {
        }
        catch (nRequestTimedOutException e)
        {
        }
        catch (nSessionPausedException e)
        {
        }
        // Because nObject is not a String, the bare null matches only createIterator(nNamedObject,
        // String), so the selector ends up null.
        return createIterator(nObject, null);
    }

    /**
     * Requires a non-null nObject: nObject.id is read inside the try, and a
     * NullPointerException is not among the caught types, so it reaches the caller. The iterator
     * is built with an eid of -1 and carries nObject, unlike the selector/eid overloads, which pass
     * null for it.
     */
    public nChannelIterator createIterator( nNamedObject nObject, String selector)
    {
        // Failures here are ignored; the iterator is created regardless
        try
        {
            // The range runs from Long.MIN_VALUE up to the named object's id. That id is read
            // here, inside the try, before the request goes out.
            channel.holdEventRange(Long.MIN_VALUE, nObject.id);
        }
        catch (nSessionNotConnectedException e)
        {
        }
        catch (nRequestTimedOutException e)
        {
        }
        catch (nSessionPausedException e)
        {
        }
        return new nChannelIterator( this, -1, selector, nObject);
    }

    public long getLastEID() 
    throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, 
    nRequestTimedOutException, nUnexpectedResponseException
    {
        // A plain pass-through. Every declared exception comes from the impl, since this method
        // adds no checks of its own.
        return channel.getLastEid();
    }

    /**
     * Purges exactly one event by using the same eid as both ends of the range. The fourth
     * argument is true, while the Async overloads pass false there and are otherwise identical.
     * The fifth argument, which is false here, is the deletePersistent value that the next
     * overload exposes.
     */
    public void purgeEvent( long eid) 
    throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, 
    nRequestTimedOutException, nUnexpectedResponseException,nIllegalArgumentException
    {
        // An eid of 0 is accepted and an eid of -1 is rejected, so no request is made for negative
        // eids.
        if (eid < 0)
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        channel.purgeEvents(eid, eid, null, true, false);
    }


    /**
     * Same as purgeEvent(long), except that the caller chooses the final deletePersistent flag
     * instead of the default false.
     */
    public void purgeEvent(long eid, boolean deletePersistent) 
    throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, 
    nRequestTimedOutException, nUnexpectedResponseException,nIllegalArgumentException
    {
        if (eid < 0)
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        channel.purgeEvents(eid, eid, null, true, deletePersistent);
    }

    /**
     * Both bounds are checked before the request goes out. For example, (5, 3) fails the order
     * check, and (3, 3) behaves like purgeEvent(3). Because firstEid must be at least 0 and no
     * more than lastEid, lastEid can never be negative, so it needs no check of its own.
     */
    public void purgeEvents(long firstEid, long lastEid) 
    throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, 
    nRequestTimedOutException, nUnexpectedResponseException,nIllegalArgumentException
    {
        if (firstEid < 0)
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        if (firstEid > lastEid)
            throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
        channel.purgeEvents(firstEid, lastEid, null, true, false);
    }

    /**
     * Unlike the two-bound overload, which passes null itself, this one rejects a null selector.
     * An empty string is not rejected here.
     */
    public void purgeEvents(long firstEid, long lastEid, String selector) 
    throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, 
    nRequestTimedOutException, nUnexpectedResponseException,nIllegalArgumentException
    {
        if (firstEid < 0)
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        if (firstEid > lastEid)
            throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
        if (selector == null)
            throw new nIllegalArgumentException("Selector must be a valid String");
        channel.purgeEvents(firstEid, lastEid, selector, true, false);
    }

    /**
     * Applies the same eid check as purgeEvent(long) but passes false as the fourth argument. That
     * false is the only difference from the synchronous form.
     */
    public void purgeEventAsync( long eid) 
    throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException,
    nRequestTimedOutException, nUnexpectedResponseException,nIllegalArgumentException
    {
        if (eid < 0)
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        channel.purgeEvents(eid, eid, null, false, false);
    }


    /**
     * Mirrors purgeEvent(long, boolean) with false in the fourth position; deletePersistent is
     * passed through unchanged.
     */
    public void purgeEventAsync( long eid, boolean deletePersistent) 
    throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, 
    nRequestTimedOutException, nUnexpectedResponseException,nIllegalArgumentException
    {
        if (eid < 0)
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        channel.purgeEvents(eid, eid, null, false, deletePersistent);
    }

    /**
     * Uses the same two range checks as purgeEvents(long, long). Only the fourth argument differs,
     * false instead of true.
     */
    public void purgeEventsAsync( long firstEid, long lastEid) 
    throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, 
    nRequestTimedOutException, nUnexpectedResponseException,nIllegalArgumentException
    {
        if (firstEid < 0)
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        if (firstEid > lastEid)
            throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
        channel.purgeEvents(firstEid, lastEid, null, false, false);
    }

    /**
     * Keeps all three checks of the synchronous selector overload, including the rejection of a
     * null selector.
     */
    public void purgeEventsAsync( long firstEid, long lastEid, String selector) 
    throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, 
    nRequestTimedOutException, nUnexpectedResponseException,nIllegalArgumentException
    {
        if (firstEid < 0)
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        if (firstEid > lastEid)
            throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
        if (selector == null)
            throw new nIllegalArgumentException("Selector must be a valid String");
        channel.purgeEvents(firstEid, lastEid, selector, false, false);
    }
    /**
     * Joins with durable false and duration 0. destinationChannel has no null check here, and its
     * channel field is read directly, so the caller must pass a non-null channel.
     */
    public void joinChannel( nChannel destinationChannel, String selector) 
    throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, 
    nRealmNotFoundException, nRequestTimedOutException, nUnexpectedResponseException, 
    nSelectorParserException, nDuplicateJoinException,nIllegalArgumentException
    {
        channel.joinChannel(destinationChannel.channel, false, 0, selector);
    }
    /**
     * Passes a null selector. nSelectorParserException is therefore caught and dropped, since this
     * overload does not declare it.
     */
    public void joinChannel( nChannel destinationChannel)
    throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, 
    nRealmNotFoundException, nRequestTimedOutException, nUnexpectedResponseException, nDuplicateJoinException,
    nIllegalArgumentException
    {
        if (destinationChannel == null) throw new nIllegalArgumentException("Must supply a valid destination channel");
        try
        {
            channel.joinChannel(destinationChannel.channel, false, 0, null);
        }
        catch (nSelectorParserException e)
        {
        }
    }
    /**
     * The fullest channel form. The other channel overloads call the same impl method with durable
     * false and duration 0 filled in.
     */
    public void joinChannel( nChannel destinationChannel, boolean durable, int duration, String selector) 
    throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, 
    nRealmNotFoundException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException,
    nDuplicateJoinException,nIllegalArgumentException
    {
        if (destinationChannel == null) throw new nIllegalArgumentException("Must supply a valid destination channel");
        channel.joinChannel(destinationChannel.channel, durable, duration, selector);
    }
    /**
     * Queues join through the same impl joinChannel call as channels by passing the queue's own
     * channel field. As with the channel version, destinationQueue is not null-checked here.
     */
    public void joinChannel( nQueue destinationQueue, String selector) 
    throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, 
    nRealmNotFoundException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, 
    nSelectorParserException,nDuplicateJoinException,nIllegalArgumentException
    {
        channel.joinChannel(destinationQueue.channel, false, 0, selector);
    }
    /**
     * The null check comes before the try. With a null selector the swallowed
     * nSelectorParserException is the only exception this overload hides.
     */
    public void joinChannel( nQueue destinationQueue)
    throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, 
    nRealmNotFoundException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException,
    nDuplicateJoinException,nIllegalArgumentException
    {
        if (destinationQueue == null) throw new nIllegalArgumentException("Must supply a valid destination queue");
        try
        {
            channel.joinChannel(destinationQueue.channel, false, 0, null);
        }
        catch (nSelectorParserException e)
        {
        }
    }
    /**
     * The fullest queue form; durable, duration and selector all go to the impl unchanged.
     */
    public void joinChannel( nQueue destinationQueue, boolean durable, int duration, String selector) 
    throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, 
    nRealmNotFoundException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException,
    nDuplicateJoinException,nIllegalArgumentException
    {
        if (destinationQueue == null) throw new nIllegalArgumentException("Must supply a valid destination queue");
        channel.joinChannel(destinationQueue.channel, durable, duration, selector);
    }
    public nJoinInformation[] getJoinInformation() 
    throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, 
    nRealmNotFoundException, nRequestTimedOutException, nUnexpectedResponseException
    {
        // Returns the impl's array directly, with no copy or filtering made here.
        return channel.getJoins();
    }
    public void deleteJoin( String name) 
    throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException, 
    nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException,nIllegalArgumentException
    {
        // name goes to removeJoinByName unchecked. Unlike the object overloads, there is no null
        // check in this method.
        channel.removeJoinByName(name);
    }
    public void deleteJoin( nChannel channel) 
    throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException, 
    nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException,nIllegalArgumentException
    {
        // The parameter named channel hides the inherited field. this.channel is the source impl,
        // and channel.channel is the destination's impl, and swapping them would change which join
        // is removed.
        if (channel == null) throw new nIllegalArgumentException("Must supply a valid destination channel");
        this.channel.removeJoin(channel.channel);
    }
    public void deleteJoin( nQueue queue) 
    throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException, 
    nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException,nIllegalArgumentException
    {
        if (queue == null) throw new nIllegalArgumentException("Must supply a valid destination channel");
        // A queue join is removed through the same removeJoin call as a channel join, using the
        // queue's channel field.
        channel.removeJoin(queue.channel);
    }
   
    /**
     * Publishes an event with the XMLDocument contained in doc and the Selector attached.
     */
    public void Publish( String selector, Document doc) 
    throws nSessionNotConnectedException, nSessionPausedException, nIllegalArgumentException, nSecurityException
    {
        // Capitalised alias: forwards to publish(String, Document, nMessageSigner) with a null
        // signer, so it behaves exactly like the lower-case two-argument form.
        publish(selector,doc,null);
    }
    /**
     * Publishes the ConsumeEvent evt to this channel.
     */
    public void Publish( nConsumeEvent evt) 
    throws nSessionNotConnectedException, nSessionPausedException, nIllegalArgumentException, nSecurityException
    {
        // Capitalised alias of publish(nConsumeEvent); also ends in the signer-taking overload
        // with a null signer.
        publish(evt, null);

    }

    /**
     * Publishes an event with the XMLDocument contained in doc and the Selector attached.
     */
    public void publish( String selector, Document doc) 
    throws nSessionNotConnectedException, nSessionPausedException, nIllegalArgumentException, nSecurityException
    {
        // Fills in a null signer. All checking and encoding happen in the three-argument overload.
        publish(selector,doc,null);
    }
    /**
     * Publishes the ConsumeEvent evt to this channel.
     */
    public void publish( nConsumeEvent evt) 
    throws nSessionNotConnectedException, nSessionPausedException, nIllegalArgumentException, nSecurityException
    {
        // Fills in a null signer and leaves the DOM handling to publish(nConsumeEvent,
        // nMessageSigner).
        publish(evt, null);

    }

    /**
     * Publishes an event with the XMLDocument contained in doc and the Selector attached.
     */
    public void publish( String selector, Document doc, nMessageSigner signer) 
    throws nSessionNotConnectedException, nSessionPausedException, nIllegalArgumentException, nSecurityException
    {
        // The null check runs before the shared helper is touched, so a rejected call leaves
        // xmlDocHelper bound to whatever document it held before.
        if(doc == null) {
            throw new nIllegalArgumentException("Must supply a non null Document object");
        }
        // The helper is built on first use and kept. Later calls rebind the one instance to their
        // document with setDoc, so each encode sees the document of the current call.
        if(xmlDocHelper == null) {
            xmlDocHelper = new xmlHelper(doc);
        }
        else {
            xmlDocHelper.setDoc(doc);
        }
        // The encoded bytes from the helper become the event body. The selector is passed as
        // given, so null is allowed here, and the true flag is fixed for every event built on this
        // path.
        nConsumeEvent e = new nConsumeEvent(selector,xmlDocHelper.encode(), true);

        // The signer may be null, which is what every overload without a signer passes.
        channel.publishEvent(e,signer);

    }

    /**
     * Publishes the ConsumeEvent evt to this channel.
     */
    public void publish( nConsumeEvent evt, nMessageSigner signer) 
    throws nSessionNotConnectedException, nSessionPausedException, nIllegalArgumentException, nSecurityException
    {
        // Only the event itself is checked; signer may be null.
        if(evt == null) {
            throw new nIllegalArgumentException("Must supply a non null nConsumeEvent");
        }
        // Only DOM events need the helper, and it is created with the no-argument constructor
        // because the event supplies its own document. Non-DOM events never create it.
        if(evt.isDom() && xmlDocHelper == null) {
            xmlDocHelper = new xmlHelper();
        }
        if(evt.isDom()) {
            // The event is encoded through the shared helper before it is sent, so the impl
            // receives an already encoded body.
            evt.encodeDomEvent(xmlDocHelper);
        }
        channel.publishEvent(evt, signer);

    }

    /**
     * Re-Subscribes the listener to receive events that match filter
     */
    public void reSubscribe( String filter)
    throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, 
    nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException,
    nSelectorParserException
    {
        if (filter == null) throw new nIllegalArgumentException("Must supply a valid filter");
        // -1 is passed as the eid, the same default the filter-only addSubscriber uses. Only
        // filter is checked.
        channel.resubscribe(filter, -1);
    }
    /**
     * Resubscribes the listener from the specified eid.
     */
    public void reSubscribe( long eid) 
    throws nSecurityException, nChannelNotFoundException,nChannelAlreadySubscribedException, nSessionPausedException, 
    nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, 
    nSelectorParserException,nIllegalArgumentException
    {
        // The cast picks the String-taking resubscribe overload for the null filter. The eid is
        // passed without the -1 lower bound that addSubscriber enforces.
        channel.resubscribe((String)null, eid);		
    }
    /**
     * Resubscribes the listener from the specified eid and filter the event stream using the specified filter
     */
    public void reSubscribe( String filter, long eid) 
    throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, 
    nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException,
    nIllegalArgumentException
    {
        // Neither filter nor eid is checked here, so both reach the impl as given.
        channel.resubscribe(filter, eid);
    }

    /**
     * Resubscribes  to the requested Named Object with the specified selector
     */
    public void reSubscribe( nNamedObject namedObj, String selector) 
    throws nSecurityException, nChannelNotFoundException,nChannelAlreadySubscribedException, nSessionPausedException,
    nSessionNotConnectedException, nRequestTimedOutException,nUnexpectedResponseException, nSelectorParserException,
    nIllegalArgumentException, nNameAlreadyBoundException
    {
        // Uses the impl's two-argument subscribeNamedObject, with no listener, validator or
        // backlog flag; namedObj and selector are not checked.
        channel.subscribeNamedObject(namedObj, selector);
    }

    /**
     * Add the listener to receive events from the channel.
     */
    public void addSubscriber( nEventListener listener)
    throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, 
    nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        // The null check is the only validation here; the call below fixes the filter to null and
        // the eid to -1.
        if (listener == null) throw new nIllegalArgumentException("Must supply a valid nEventListener");
        try
        {
            // Only nSelectorParserException is swallowed, and with a null filter it is not
            // declared by this method. The eid of -1 is the same default the filter overload uses.
            channel.subscribe(listener, null, -1);
        }
        catch (nSelectorParserException e)
        {
        }
    }
    /**
     * Adds the listener to receive events from the channel from tne specified eid.
     */
    public void addSubscriber( nEventListener listener, long eid)
    throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, 
    nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        if (listener == null) throw new nIllegalArgumentException("Must supply a valid nEventListener");
        // -1 is the lowest accepted value, so -1 and 0 pass and -2 is rejected before any request.
        if (eid < -1) throw new nIllegalArgumentException("EID must be equal or greater than -1");
        try
        {
            channel.subscribe(listener, null, eid);
        }
        catch (nSelectorParserException e)
        {
        }
    }

    /**
     * Adds the listener to receive events that match the specified filter from the channel.
     */
    public void addSubscriber( nEventListener listener, String filter)
    throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, 
    nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException,
    nIllegalArgumentException
    {
        // Only the listener is checked; a null filter is passed on and treated like the
        // filter-less overload, with an eid of -1.
        if (listener == null) throw new nIllegalArgumentException("Must supply a valid nEventListener");
        channel.subscribe(listener, filter, -1);		
    }
    /**
     * Adds the listener to receive events that match the specified filter from the channel starting at the 
     * specified eid.
     */
    public void addSubscriber( nEventListener listener, String filter, long eid)
    throws nSecurityException, nChannelNotFoundException,nChannelAlreadySubscribedException, nSessionPausedException, 
    nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException,
    nIllegalArgumentException
    {
        if (listener == null) throw new nIllegalArgumentException("Must supply a valid nEventListener");
        // Same lower bound as addSubscriber(listener, eid). Because the filter may fail to parse,
        // nSelectorParserException is declared rather than caught.
        if (eid < -1) throw new nIllegalArgumentException("EID must be equal or greater than -1");

        channel.subscribe(listener, filter, eid);
    }
    /**
     * Adds the listener to receive events published to the named object 'namedObj' and applies the provided
     * selector on the event stream.
     */
    public void addSubscriber( nEventListener nel, nNamedObject namedObj, String selector, boolean getBackLog)
    throws nSecurityException, nChannelNotFoundException,nChannelAlreadySubscribedException, nSessionPausedException,
    nSessionNotConnectedException, nRequestTimedOutException,nUnexpectedResponseException, nSelectorParserException,
    nIllegalArgumentException,nNameAlreadyBoundException
    {	
        // Neither namedObj nor selector is checked. A null validator is passed, since this
        // listener type is unsigned.
        if (nel == null) throw new nIllegalArgumentException("Must supply a valid nEventListener");

        channel.subscribeNamedObject(nel,namedObj,selector,null,getBackLog);
    }

    /**
     * Adds the listener to receive events published to the named object 'namedObj'.
     */
    public void addSubscriber( nEventListener nel, nNamedObject namedObj)
    throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, 
    nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException,
    nIllegalArgumentException, nNameAlreadyBoundException
    {	
        // Passes a null selector and no backlog, and reuses the null check of the four-argument
        // overload.
        addSubscriber(nel,namedObj,null,false);
    }

    /**
     * Adds the listener to receive events published to the named object 'namedObj' and applies the provided
     * selector on the event stream.
     */
    public void addSubscriber( nSignedEventListener nel, 
            nNamedObject namedObj, 
            String selector, 
            nMessageValidator imv, 
            boolean getBackLog)
    throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, 
    nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException,
    nNameAlreadyBoundException, nSelectorParserException
    {	
        // imv, selector and getBackLog are passed through unchanged; only the listener is checked.
        if (nel == null) throw new nIllegalArgumentException("Must supply a valid nEventListener");

        // namedObj is not checked here.
        channel.subscribeNamedObject(nel,namedObj, selector,imv, getBackLog);
    }

    /**
     * Deletes the specified named object
     */
    public void delNamedObject( nNamedObject namedObj)
    throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, 
    nSessionPausedException, nNameDoesNotExistException, nRequestTimedOutException, nUnexpectedResponseException
    {
        // The object is passed straight to the impl, so only a single request is made.
        if (namedObj == null) throw new nIllegalArgumentException("Must supply a valid name");
        channel.deleteNamedObject(namedObj);
    }

    /**
     * Deletes the named object
     */
    public void delNamedObject( String name)
    throws nIllegalArgumentException, nSecurityException, nSessionPausedException, nChannelNotFoundException, 
    nSessionNotConnectedException, nNameDoesNotExistException, nRequestTimedOutException,nUnexpectedResponseException
    {
        // Looks the name up first. A missing name throws nNameDoesNotExistException from
        // getNamedObject before any delete request is sent, so this path can make two requests.
        if (name == null) throw new nIllegalArgumentException("Must supply a valid name");
        nNamedObject namedObject = getNamedObject(name);
        channel.deleteNamedObject(namedObject);		
    }
    
    /**
     * Unbinds the specified named object
     */
    public void unbindNamedObject( nNamedObject namedObj)
    throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, 
    nSessionPausedException, nNameDoesNotExistException, nRequestTimedOutException, nUnexpectedResponseException
    {
        // Unbinding goes through unbindNamedObject on the impl, a separate call from
        // deleteNamedObject.
        if (namedObj == null) throw new nIllegalArgumentException("Must supply a valid name");
        channel.unbindNamedObject(namedObj);
    }
    
    /**
     * Unbinds the named object
     */
    public void unbindNamedObject( String name)
    throws nIllegalArgumentException, nSecurityException, nSessionPausedException, nChannelNotFoundException, 
    nSessionNotConnectedException, nNameDoesNotExistException, nRequestTimedOutException,nUnexpectedResponseException
    {
        // Uses the same lookup-then-act order as delNamedObject(String), so an unknown name fails
        // at the lookup and no unbind request is sent.
        if (name == null) throw new nIllegalArgumentException("Must supply a valid name");
        nNamedObject namedObject = getNamedObject(name);
        channel.unbindNamedObject(namedObject);	
    }
    
    /**
     * Creates a named object
     */
    public nNamedObject createNamedObject( String name)
    throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nChannelNotFoundException,
    nSessionNotConnectedException, nNameAlreadyBoundException, nRequestTimedOutException, nUnexpectedResponseException
    {
        // -2L is the backlog limit passed whenever the caller gives none, together with
        // storePersistent false and shared false.
        return createNamedObject(name, -2L, false, false);
    }
    
    /**
     * Creates a named object
     */
    public nNamedObject createNamedObject( String name, long backLogLimit)
    throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nChannelNotFoundException,
    nSessionNotConnectedException, nNameAlreadyBoundException, nRequestTimedOutException, nUnexpectedResponseException
    {
        // Only the backlog limit differs from the one-argument form; both flags stay false.
        return createNamedObject(name, backLogLimit, false, false);
    }
    
    /**
     * Creates a named object
     */
    public nNamedObject createNamedObject( String name, long backLogLimit, boolean storePersistent)
    throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nChannelNotFoundException,
    nSessionNotConnectedException, nNameAlreadyBoundException, nRequestTimedOutException, nUnexpectedResponseException
    {
        // shared stays false; the other three values come from the caller.
        return createNamedObject(name, backLogLimit, storePersistent, false);
    }
    
    /**
     * Creates a named object
     */
    public nNamedObject createNamedObject( String name, boolean storePersistent)
    throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nChannelNotFoundException,
    nSessionNotConnectedException, nNameAlreadyBoundException, nRequestTimedOutException, nUnexpectedResponseException
    {
        // Uses the default -2L limit and shared false, with the caller's persistence flag.
        return createNamedObject(name, -2L, storePersistent, false);
    }
    
    /**
     * Creates a named object
     */
    public nNamedObject createNamedObject( String name, boolean storePersistent, boolean shared)
    throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nChannelNotFoundException,
    nSessionNotConnectedException, nNameAlreadyBoundException, nRequestTimedOutException, nUnexpectedResponseException
    {
        // Uses the default -2L limit; both flags come from the caller.
        return createNamedObject(name, -2L, storePersistent, shared);
    }
    
    /**
     * Creates a named object
     */
    public nNamedObject createNamedObject( String name, long backLogLimit, boolean storePersistent, boolean shared)
    throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nChannelNotFoundException,
    nSessionNotConnectedException, nNameAlreadyBoundException, nRequestTimedOutException, nUnexpectedResponseException
    {
        // The single place where name is checked for every createNamedObject overload.
        if (name == null) throw new nIllegalArgumentException("Must supply a valid name");
        // The impl takes the arguments in a different order, storePersistent, shared and then
        // backLogLimit. Keep this order when editing, because the two booleans would silently swap
        // if misplaced.
        return channel.createNamedObject(name, storePersistent, shared, backLogLimit);
    }
    
    /**
     * Gets a list of named Objects
     */
    public nNamedObject[] getNamedObjects()
    throws nSecurityException, nSessionPausedException, nChannelNotFoundException, nSessionNotConnectedException, 
    nRequestTimedOutException, nUnexpectedResponseException
    {
        // Returns the impl's array as is; no arguments are involved.
        return channel.getNamedObjects();
    }
    
    /**
     * Get the named object with the specified name.
     */
    public nNamedObject getNamedObject( String name)
    throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nChannelNotFoundException, 
    nSessionNotConnectedException, nNameDoesNotExistException, nRequestTimedOutException, nUnexpectedResponseException
    {
        // delNamedObject(String) and unbindNamedObject(String) also call this method, so this null
        // check and any nNameDoesNotExistException apply to them too.
        if (name == null) throw new nIllegalArgumentException("Must supply a valid name");
        return channel.lookupNamedObject(name);
    }
    
    /**
     * Add the listener to receive events from the channel.
     */
    public void addSubscriber( nSignedEventListener listener, nMessageValidator sv)
    throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, 
    nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        // The validator sv is passed without a check; only the listener must be non-null.
        if (listener == null) throw new nIllegalArgumentException("Must supply a valid nEventListener");
        try
        {
            // As with the unsigned overload, only nSelectorParserException is swallowed, which a
            // null filter does not raise.
            channel.subscribe(listener, null, -1, sv);
        }
        catch (nSelectorParserException e)
        {
        }
    }
    /**
     * Adds the listener to receive events from the channel from tne specified eid.
     */
    public void addSubscriber(  nSignedEventListener listener, long eid, nMessageValidator sv)
    throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, 
    nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        // The null and eid checks run before the try, so their nIllegalArgumentException is never
        // swallowed.
        if (listener == null) throw new nIllegalArgumentException("Must supply a valid nEventListener");
        if (eid < -1) throw new nIllegalArgumentException("EID must be equal or greater than -1");
        try
        {
            // Only nSelectorParserException is swallowed, which a null filter does not raise. An
            // eid below -1 is still rejected first.
            channel.subscribe(listener, null, eid, sv);
        }
        catch (nSelectorParserException e)
        {
        }
    }
    /**
     * Adds the listener to receive events that match the specified filter from the channel.
     */
    public void addSubscriber(  nSignedEventListener listener, String filter, nMessageValidator sv)
    throws nSecurityException, nSessionPausedException, nChannelNotFoundException, nChannelAlreadySubscribedException, 
    nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException,
    nIllegalArgumentException
    {
        if (listener == null) throw new nIllegalArgumentException("Must supply a valid nEventListener");
        // The filter and sv are both passed as given, with an eid of -1. Parse errors propagate,
        // since this overload declares nSelectorParserException.
        channel.subscribe(listener, filter, -1, sv);
    }
    /**
     * Adds the listener to receive events that match the specified filter from the channel starting at the 
     * specified eid.
     */
    public void addSubscriber(  nSignedEventListener listener, String filter, long eid, nMessageValidator sv)
    throws nSecurityException, nSessionPausedException, nChannelNotFoundException,nChannelAlreadySubscribedException, 
    nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException,
    nIllegalArgumentException
    {
        if (listener == null) throw new nIllegalArgumentException("Must supply a valid nEventListener");
        // Same lower bound of -1 as the unsigned overloads. After it, all four values go to the
        // impl unchanged.
        if (eid < -1) throw new nIllegalArgumentException("EID must be equal or greater than -1");
        channel.subscribe(listener, filter, eid, sv);
    }
    /**
     * Remove the specified subscriber from this channel
     */
    public void removeSubscriber( nEventListener cl)
    throws nIllegalArgumentException, nSessionPausedException, nSessionNotConnectedException, 
    nRequestTimedOutException, nUnexpectedResponseException
    {
        // Only null is rejected here. Any other outcome of unsubscribe comes from the impl, whose
        // declared exceptions are the four listed.
        if (cl == null) throw new nIllegalArgumentException("Must supply a non null nEventListener");
        channel.unsubscribe(cl);
    }
    /**
     * @return the name of this channel
     */
    public String getName() 
    {
        // Read straight from the impl's channelName2 field, with no request sent.
        return channel.channelName2;
    }

    /**
     * Adds a nChannelConnectionListener to this channel.
     * 
     * @param ccl the channel connecton listener to add
     */
    public void addConnectionListener( nChannelConnectionListener ccl)
    throws nIllegalArgumentException, nSessionPausedException, nSessionNotConnectedException, 
    nRequestTimedOutException, nUnexpectedResponseException
    {
        if (ccl == null) throw new nIllegalArgumentException("Must supply a valid nChannelConnectionListener");
        // After the null check the listener is handed to the impl, which keeps it; this class
        // stores no listener of its own.
        channel.addConnectionListener(ccl);
    }

    /**
     * Removes the nChannelConnectionListeners of this channel.
     */
    public void removeConnectionListener() 
    throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, 
    nUnexpectedResponseException
    {
        // The no-argument form goes through resetChannel rather than the impl's
        // removeConnectionListener.
        channel.resetChannel();
    }
    /**
     * Removes the specified nChannelConnectionListener from this channel.
     * 
     * @param ccl the channel connection listener to remove
     */
    public void removeConnectionListener( nChannelConnectionListener ccl) 
    throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, 
    nUnexpectedResponseException
    {
        // Unlike addConnectionListener, this method does not check ccl for null.
        channel.removeConnectionListener(ccl);
    }
    
    /**
     * @return the type of channel this object represents
     */
    public int getType(){
        // Returns the impl's channelType field directly as an int.
        return channel.channelType;
    }
    
    protected nClientChannelList getClientChannelList()
    {
        // A protected hook that exposes the impl's channel list to subclasses and package code.
        return channel.getChannelList();
    }
    
    protected nConsumeEvent toConsumeEvent(SequencedEvent event)
    {
        // Builds the client nConsumeEvent through the impl, so the conversion from a
        // SequencedEvent lives in the impl and not in this wrapper.
        return channel.buildConsumeEvent(event);
    }
}
