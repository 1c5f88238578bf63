/*
 * Asynchronous queue reader: construction subscribes the queue's channel with an
 * EventListenerAdapter that wraps this reader and the context's listener, using the context's
 * selector, window and validator. destroy() removes that subscription, while destroyLocally() only
 * sets a flag, after which checkState() rejects further calls.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.Logger;

public class nQueueAsyncReader extends nQueueReader 
{

	protected nQueueAsyncReader(nQueue queue, nQueueReaderContext readerContext) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException {
		super(queue, readerContext);
		// The listener is checked after the superclass has stored the queue and context, because
		// without a listener there is nothing to subscribe.
		if (readerContext.getListener() == null) {
			throw new nIllegalArgumentException("Must supply an Event Listener");
		}

		try {
			queue.channel.subscribe(new EventListenerAdapter(this, readerContext.getListener()), readerContext.getSelector(), readerContext.getWindow(), readerContext.getValidator());
		} catch (nChannelAlreadySubscribedException e) {
			Logger.defaultLogger.writeEntry(Logger.WARNING,e);
			Logger.defaultLogger.writeEntry(Logger.WARNING,"Removing and adding subscriber for queue reader");
			try {
				queue.channel.unsubscribe(readerContext.getListener());
				queue.channel.subscribe(new EventListenerAdapter(this, readerContext.getListener()), readerContext.getSelector(), readerContext.getWindow(), readerContext.getValidator());
			} catch (Exception e1) {
				Logger.defaultLogger.writeEntry(Logger.WARNING,e1);
				Logger.defaultLogger.writeEntry(Logger.WARNING,"Removing removing old subscriber and adding new for queue reader");
				throw e1;
			}
		} catch (Exception e) {
			Logger.defaultLogger.writeEntry(Logger.WARNING,e);
			throw e;
		}
	}

    protected final void destroy() throws nUnexpectedResponseException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException {
		// The closed flag is set before unsubscribing, so checkState() rejects calls even if the
		// unsubscribe throws.
		closed = true;
		queue.channel.unsubscribe(readerContext.getListener());
		consumedEvents = false;
	}


	/*
	 * (non-Javadoc)
	 * @see com.zalvavio.nirvana.client.nQueueReader#destroyLocally()
	 */
	protected final void destroyLocally() throws nUnexpectedResponseException, nSessionNotConnectedException, nRequestTimedOutException {
		closedLocally = true;
	}


}
