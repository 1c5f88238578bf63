/*
 * Transactional form of the asynchronous queue reader. Each commit and rollback first calls
 * checkState(), so it fails on a reader closed by destroy() or destroyLocally(). It then sends one
 * request on the queue's channel and clears consumedEvents.
 */
package com.zalvavio.nirvana.client;

public final class nQueueAsyncTransactionReader extends nQueueAsyncReader implements nQueueTransactionReader {

	protected nQueueAsyncTransactionReader(nQueue queue, nQueueReaderContext readerContext) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException {
		super(queue, readerContext);
	}

    public final void commit() throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException, nIllegalStateException {
		checkState();
		// Without a message id, commit passes -1 to sendUnsubscribe, while commit(msgId) passes
		// the given id.
		queue.channel.sendUnsubscribe(-1);
		consumedEvents = false;
	}

    public final void commit(long msgId) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException {
		checkState();
		queue.channel.sendUnsubscribe(msgId);
		consumedEvents = false;
	}

    public final void rollback() throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException, nIllegalStateException {
		checkState();
		// Without a message id, rollback passes 0 to sendSubscribe, while rollback(msgId) passes
		// the given id.
		queue.channel.sendSubscribe(0);
		consumedEvents = false;
	}

    public final void rollback(long msgId) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException {
		checkState();
		queue.channel.sendSubscribe(msgId);
		consumedEvents = false;
	}

}
