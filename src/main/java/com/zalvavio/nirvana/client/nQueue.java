package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.xmlHelper;

/**
 * nQueue objects encapsulate queue data types and allow readers to be
 * created on them and events to be pushed onto them. Queues are final and
 * can not be extended.
 * 
 * @see nPublicationChannel
 * @see nChannel
 * 
 */
public final class nQueue extends nAbstractChannel {

	/**
	 * Returns the queue details 
	 * @return nQueueDetails
	 * 
	 * @throws nSecurityException - If the session does not have read rights to the queue
	 * @throws nChannelNotFoundException - when the channel could not be found
	 * @throws nSessionNotConnectedException - If the session is not connected to the realm
	 * @throws nSessionPausedException - If the session is currently paused
	 * @throws nRequestTimedOutException - If the request times out
	 * @throws nUnexpectedResponseException - If an unexpected response was seen
	 */
	public nQueueDetails getDetails() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException {
		return channel.getQueueDetails();
	}
	
	/**
	 * Returns the queue name 
	 * 
	 * @return	The queue name
	 */
	public String getName(){
		return channel.channelName2;
	}

	
    /**
     * Creates a reader from this nQueue, with the matching properties as configured in the
     * supplied nReaderContext. The context window is set to 0.
     *
     * @param ctx the nQueueReadContext describing this queue reader
     *
     * @return   The nQueueReader object created with the supplied context
     *
     * @exception nIllegalArgumentException - If the supplied context was invalid
     */
	public nQueueSyncReader createReader(nQueueReaderContext ctx) throws nIllegalArgumentException {
		if (ctx == null) {
			throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
		}
		ctx.setWindow(0);
		return new nQueueSyncReader(this, ctx);
	}

    /**
     * Creates a transactional reader from this nQueue, with the matching properties as configured in the
     * supplied nReaderContext
     *
     * @param ctx the nQueueReadContext describing this queue reader
     *
     * @return   The nQueueReader object created with the supplied context
     *
     * @exception nIllegalArgumentException - If the supplied context was invalid
     */
	public nQueueSyncTransactionReader createTransactionalReader(nQueueReaderContext ctx) throws nIllegalArgumentException {
		if (ctx == null) {
			throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
		}
		return new nQueueSyncTransactionReader(this, ctx);
	}

	
    /**
     * Creates an asynchronous reader from this nQueue, with the matching properties as configured in the
     * supplied nReaderContext. The context window is set to 0.
     *
     * @param ctx the nQueueReadContext describing this queue reader
     *
     * @return   The nQueueAsyncReader object created with the supplied context
     *
     * @exception nIllegalArgumentException - If the supplied context was invalid
     * @exception nSecurityException - If the session does not have read access to the queue
     */
	public nQueueAsyncReader createAsyncReader(nQueueReaderContext ctx) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException {
		if (ctx == null) {
			throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
		}
		ctx.setWindow(0);
		return new nQueueAsyncReader(this, ctx);
	}
	
    /**
     * Creates an asynchronous transactional reader from this nQueue, with the matching properties as
     * configured in the supplied nReaderContext. A window of 0 is changed to 1.
     *
     * @param ctx the nQueueReadContext describing this queue reader
     *
     * @return   The nQueueAsyncTransactionReader object created with the supplied context
     *
     * @exception nIllegalArgumentException - If the supplied context was invalid
     * @exception nSecurityException - If the session does not have read access to the queue
     */
	public nQueueAsyncTransactionReader createAsyncTransactionalReader(nQueueReaderContext ctx) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException {
		if (ctx == null) {
			throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
		}
		if (ctx.getWindow() == 0) {
			ctx.setWindow(1);
		}
		return new nQueueAsyncTransactionReader(this, ctx);
	}
	
	/**
	 * Used to destroy a reader, closing it.
	 * 
	 * <p>@see {@link com.zalvavio.nirvana.client.nQueue#destroyReaderLocally(nQueueReader)}
	 * @param reader - The reader that should be destroyed
	 * @throws nUnexpectedResponseException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nRequestTimedOutException
	 */
	public static void destroyReader(nQueueReader reader) throws nUnexpectedResponseException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException {
		reader.destroy();
	}
	
/**
 * Used to destroy a reader locally only.
 * 
 * <p>@see {@link com.zalvavio.nirvana.client.nQueue#destroyReader(nQueueReader)}
 * 
 * @param reader - The reader to be destroyed locally
 * @throws nUnexpectedResponseException
 * @throws nSessionNotConnectedException
 * @throws nRequestTimedOutException
 */
	public static void destroyReaderLocally(nQueueReader reader) throws nUnexpectedResponseException, nSessionNotConnectedException, nRequestTimedOutException {
		reader.destroyLocally();
	}
	
	/**
	 * Returns the queue attributes
	 * 
	 *	@return The queue nChannelAttributes object describing this queue
	 */
	public nChannelAttributes getQueueAttributes() {
		return channel.getAttributes();
	}

    /**
     * Purges the queue of its events
     * 
     * @throws nSecurityException - If the session does not have write access to the queue
     * @throws nChannelNotFoundException - when the channel could not be found
     * @throws nSessionNotConnectedException - If the session is not connected to the realm
     * @throws nSessionPausedException - If the session is currently paused
     * @throws nRequestTimedOutException - If the request times out
     * @throws nUnexpectedResponseException - If an unexpected response was seen
     */
	public void purge() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException {
		channel.purgeEvents(0, channel.getLastEid(), null, true,false);
	}	

    /**
     * Pushes the event onto the queue.
     * @see nConsumeEvent
     *
     * @param evt - The event you wish to be pushed onto the queue
     * @return Always -1
     *
     * @exception nIllegalArgumentException - If the event is not a valid event object
     * @exception nSessionPausedException - If the session is currently paused
     * @exception nSecurityException - If the session does not have write access to the queue
     * @exception nRequestTimedOutException - If the request times out
     * @exception nSessionNotConnectedException - If the session is not connected to the realm
     */
	public long push(nConsumeEvent evt) throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nRequestTimedOutException, nSessionNotConnectedException  {
		return push(evt, null);
	}

    /**
     * Pushes the XML document onto the queue with the tag
     *
     * @param tag - Event tag
     * @param document - The XML document to push
     *
     * @exception nIllegalArgumentException - If the event is not a valid event object
     * @exception nSessionPausedException - If the session is currently paused
     * @exception nSecurityException - If the session does not have write access to the queue
     * @exception nSessionNotConnectedException - If the session is not connected to the realm
     */
	public void push(String tag, org.w3c.dom.Document document) throws nSessionNotConnectedException, nSessionPausedException, nIllegalArgumentException, nSecurityException {
		push(tag, document, null);
	}
	
    /**
     * Pushes the XML document onto the queue with the tag, using supplied
     * nMessageSigner
     *
     * @param tag - Event tag
     * @param document - The XML document to push
	 * @param signer - The signer to use, if desired
     *
     * @exception nIllegalArgumentException - If the event is not a valid event object
     * @exception nSessionPausedException - If the session is currently paused
     * @exception nSecurityException - If the session does not have write access to the queue
     * @exception nSessionNotConnectedException - If the session is not connected to the realm
     */
	public void push(String tag, org.w3c.dom.Document document, nMessageSigner signer) throws nSessionNotConnectedException, nSessionPausedException, nIllegalArgumentException, nSecurityException {
		
		if (document == null) {
			throw new nIllegalArgumentException("Must supply a non null Document object");
		}
		if (xmlDocHelper == null) {
			xmlDocHelper = new xmlHelper(document);
		} else {
			xmlDocHelper.setDoc(document);
		}
		channel.publishEvent(new nConsumeEvent(tag, xmlDocHelper.encode(), true), signer);
	}

    /**
     * Pushes the event onto the queue, using supplied nMessageSigner
     * @see nConsumeEvent
     *
     * @param evt - The event you wish to be pushed onto the queue
	 * @param signer - The signer default if null
     *
     * @return Always -1
     *
     * @exception nIllegalArgumentException - If the event is not a valid event object
     * @exception nSessionPausedException - If the session is currently paused
     * @exception nSecurityException - If the session does not have write access to the queue
     * @exception nRequestTimedOutException - If the request times out
     * @exception nSessionNotConnectedException - If the session is not connected to the realm
     */
	public long push(nConsumeEvent evt, nMessageSigner signer) throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nRequestTimedOutException, nSessionNotConnectedException {
		if (evt == null) {
			throw new nIllegalArgumentException("nConsumeEvent must be non null");
		}
		if (evt.isDom() && xmlDocHelper == null) {
			xmlDocHelper = new xmlHelper();
		}
		if (evt.isDom()) {
			evt.encodeDomEvent(xmlDocHelper);
		}
		channel.publishEvent(evt, signer);
		return -1;
	}

	/**
	 * Returns the current size of the queue, that is the number of events currently stored in the
	 * queue. This number may be out of date as soon as it is retrieved.
	 * 
	 * @return The number of events currently on the queue, or 0 if it could not be retrieved
	 */
	public int size() {
		try {
			return this.channel.getSubscriberCount();
		} catch (Exception ex) {
			return 0;
		}
	}

	
	protected nQueue(nChannelImpl chan) {
		super(chan);
	}
	
	protected nQueue(){
		super(null);
	}
}
