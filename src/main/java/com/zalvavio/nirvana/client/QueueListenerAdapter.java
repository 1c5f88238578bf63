package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.QueueThresholdListener;

class QueueListenerAdapter implements QueueThresholdListener
{
	
	private nConnectionQueueListener listener;
	private final nSession session;

	public QueueListenerAdapter(nSession session, nConnectionQueueListener listenerToWrap)
	{
	    this.session = session;
	    this.listener = listenerToWrap;
	    nSession.getConnection(session).setOptions(this);
	}

	public QueueListenerAdapter(nSession session, nConnectionQueueListener listenerToWrap,
			boolean EnablePushWaitChecks, boolean EnableAccessWaitChecks, boolean EnableLimitChecks, boolean EnableHWMChecks, boolean LWMChecks)
	{
	    this.session = session;
	    this.listener = listenerToWrap;
	    nSession.getConnection(session).setOptions(this, EnablePushWaitChecks, EnableAccessWaitChecks, EnableLimitChecks,EnableHWMChecks, LWMChecks);
	}
	public void reachedLWM(long arg0, int arg1) {
		this.listener.reachedLWM(arg0, arg1);
		
	}

	public void reachedHWM(long arg0, int arg1) {
		this.listener.reachedHWM(arg0, arg1);
	}

	public void reachedAccessWaitLimit(long arg0, int arg1, long arg2, long arg3) {
		this.listener.reachedAccessWaitLimit(arg0, arg1, arg2, arg3);
	}

	public void reachedPushWaitLimit(long arg0, int arg1, long arg2, long arg3) {
		this.listener.reachedPushWaitLimit(arg0, arg1, arg2, arg3);
	}

	public void reachedQueueBlockLimit(long arg0, int arg1, long arg2, long arg3) {
		this.listener.reachedQueueBlockLimit(arg0, arg1, arg2, arg3);
	}

	public void queueUnBlocked(long arg0, int arg1, long arg2, long arg3) {
		this.listener.queueUnBlocked(arg0, arg1, arg2, arg3);
	}

	static nConnectionQueueListener getListener(QueueListenerAdapter ad)
	{
	    return ad.listener;
	}
}
