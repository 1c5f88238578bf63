/*
 * Bridges queue threshold notifications from the session's connection to a user's
 * nConnectionQueueListener. Each constructor registers the adapter with the connection as its last
 * step, and every callback then passes its arguments straight to the wrapped listener.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.QueueThresholdListener;

class QueueListenerAdapter implements QueueThresholdListener
{
	
	private nConnectionQueueListener listener;
	private final nSession session;

	public QueueListenerAdapter(nSession session, nConnectionQueueListener listenerToWrap)
	{
	    // The listener is assigned before registration, so a callback arriving right after
	    // setOptions finds it set.
	    this.session = session;
	    this.listener = listenerToWrap;
	    nSession.getConnection(session).setOptions(this);
	}

	public QueueListenerAdapter(nSession session, nConnectionQueueListener listenerToWrap,
			boolean EnablePushWaitChecks, boolean EnableAccessWaitChecks, boolean EnableLimitChecks, boolean EnableHWMChecks, boolean LWMChecks)
	{
	    this.session = session;
	    this.listener = listenerToWrap;
	    // The five flags choose which checks the connection runs: push wait, access wait, limit,
	    // high water mark and low water mark.
	    nSession.getConnection(session).setOptions(this, EnablePushWaitChecks, EnableAccessWaitChecks, EnableLimitChecks,EnableHWMChecks, LWMChecks);
	}
	public void reachedLWM(long lowWaterMark, int queueSize) {
		this.listener.reachedLWM(lowWaterMark, queueSize);
		
	}

	public void reachedHWM(long highWaterMark, int queueSize) {
		this.listener.reachedHWM(highWaterMark, queueSize);
	}

	public void reachedAccessWaitLimit(long waitMillis, int queueSize, long eventsSent, long eventsReceived) {
		this.listener.reachedAccessWaitLimit(waitMillis, queueSize, eventsSent, eventsReceived);
	}

	public void reachedPushWaitLimit(long waitMillis, int queueSize, long eventsSent, long eventsReceived) {
		this.listener.reachedPushWaitLimit(waitMillis, queueSize, eventsSent, eventsReceived);
	}

	public void reachedQueueBlockLimit(long blockedMillis, int queueSize, long eventsSent, long eventsReceived) {
		this.listener.reachedQueueBlockLimit(blockedMillis, queueSize, eventsSent, eventsReceived);
	}

	public void queueUnBlocked(long blockedMillis, int queueSize, long eventsSent, long eventsReceived) {
		this.listener.queueUnBlocked(blockedMillis, queueSize, eventsSent, eventsReceived);
	}

	/**
	 * Static accessor that lets package code recover the wrapped listener from an adapter.
	 */
	static nConnectionQueueListener getListener(QueueListenerAdapter ad)
	{
	    return ad.listener;
	}
}
