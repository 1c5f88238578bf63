/*
 * Callbacks for queue flow control: crossing the low and high water marks, exceeding the access,
 * push and block limits, and unblocking. Each callback reports the queue size.
 */
package com.zalvavio.foundation;

public interface QueueThresholdListener
{

	public void reachedLWM(long lowWaterMark,int queueSize);
	public void reachedHWM(long highWaterMark,int queueSize);
	public void reachedAccessWaitLimit(long waitMillis,int queueSize,long eventsSent,long eventsReceived);
	public void reachedPushWaitLimit(long waitMillis,int queueSize,long eventsSent,long eventsReceived);
	public void reachedQueueBlockLimit(long blockedMillis,int queueSize,long eventsSent,long eventsReceived);
	public void queueUnBlocked(long blockedMillis,int queueSize,long eventsSent,long eventsReceived);
}
