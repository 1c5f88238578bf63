package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.EventBatchReply;
import com.zalvavio.nirvana.base.SequencedEvent;

public abstract class nQueueReader {
	protected boolean closed = false;
	protected boolean closedLocally = false;
	protected final nQueue queue;
	protected final nQueueReaderContext readerContext;
	protected boolean consumedEvents = false;
	
	 /**
     * Returns an array of events, non destructively from the queue.
     * 
	 * Returns an array containing the peeked events, or null if no events are available.
	 *
	 * @param ctx - Context of the peek, allowing correct location of the batch position
	 *
	 * @return Array of nConsumeEvent objects which were peeked
     *
     * @exception nIllegalStateException - If the reader has been closed
	 * @exception nSecurityException - If the session does not have read access to the queue
	 * @exception nSessionPausedException - If the session is currently paused
	 * @exception nChannelNotFoundException - If the channel can not be found on the realm
	 * @exception nRequestTimedOutException - If the request times out
	 * @exception nSessionNotConnectedException - If the session is not connected to the realm
	 * @exception nUnexpectedResponseException - If an unexpected response was seen
	 * @exception nIllegalArgumentException - Thrown when a invalid nQueuePeekContext is supplied
     *
     */
	public final nConsumeEvent[] peek(nQueuePeekContext ctx) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSessionPausedException, nIllegalArgumentException, nIllegalStateException {
		checkState();
		if (ctx == null) {
			throw new nIllegalArgumentException("Invalid context : null");
		}
		EventBatchReply evt = queue.channel.peekQueue(ctx);
		SequencedEvent[] sevs = evt.getEvents();
		if (sevs != null) {
			final nConsumeEvent[] evts = new nConsumeEvent[sevs.length];
			for (int i = 0; i < sevs.length; i++) {
				evts[i] = queue.channel.buildConsumeEvent(sevs[i]);
			}
			ctx.setIndex(evt.getFromIndex());
			ctx.setHasMore(evt.isComplete());
			ctx.setWindowSize(evt.getToIndex());
			consumedEvents = true;
			return evts;
		}
		return null;
	}

	/**
	 * Creates a peek context with the default window size, to pass to peek().
	 * @return A new context object
	 */
	public static final nQueuePeekContext createContext() {
		return new nQueuePeekContext();
	}

	/**
	 * Creates a peek context with a specific window size for the batching of events.
	 * 
	 * @param windowSize The window size
	 * @return A new context object containing a window size
	 */
	public static final nQueuePeekContext createContext(int windowSize) {
		return new nQueuePeekContext(windowSize);
	}

	/**
	 * Creates a peek context with a specific window size for the batching of events
	 * and a selector.
	 * @param windowSize The window size
	 * @param selector The event selector
	 * @return A new context object containing a window size
	 */
	public static final nQueuePeekContext createContext(int windowSize, String selector) {
		return new nQueuePeekContext(windowSize, selector);
	}

    /**
	 * Checks to see if the reader is in a valid state
	 * 
	 * @throws nIllegalStateException
	 */
	protected final void checkState() throws nIllegalStateException {
		if (closedLocally) {
			throw new nIllegalStateException();
		}
		if (closed) {
			throw new nIllegalStateException();
		}
	}
	
	protected nQueueReader(nQueue queue, nQueueReaderContext readerContext) {
		this.queue = queue;
		this.readerContext = readerContext;
	}
	
	protected abstract void destroy() throws nUnexpectedResponseException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException;
	protected abstract void destroyLocally() throws nUnexpectedResponseException, nSessionNotConnectedException, nRequestTimedOutException;


	   /**
     * Returns a true or false indication if this reader has consumed any events 
     * @return a boolean indication of "has this reader consumed any events?"
     *
     */
    public boolean hasConsumedEvents() {
        return consumedEvents;
    }

	public boolean isClosed(){
		return closed;
	}
	
	public boolean isClosedLocally(){
		return closedLocally;
	}
}
