package com.zalvavio.foundation;

public interface QueueThresholdListener
{

	public void reachedLWM(long queueId,int count);
	public void reachedHWM(long queueId,int count);
	public void reachedAccessWaitLimit(long queueId,int retries,long waitTime,long threadId);
	public void reachedPushWaitLimit(long queueId,int retries,long waitTime,long threadId);
	public void reachedQueueBlockLimit(long queueId,int retries,long waitTime,long threadId);
	public void queueUnBlocked(long queueId,int retries,long waitTime,long threadId);
}
