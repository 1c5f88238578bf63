package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.Logger;
import com.zalvavio.foundation.Schedulable;

/**
 * Delivers one backlog entry per execute; reQueue tells the pool whether to run it again.
 */
public class nClientChannelList$nPushTask implements Schedulable {

	private final nClientChannelList owner;

	nClientChannelList channelList;

	public nClientChannelList$nPushTask(nClientChannelList owner, nClientChannelList channelList) {
		this.owner = owner;
		this.channelList = channelList;
	}

	/**
	 * Under the backlog lock, marks pushPending once the backlog is empty, so the next dispatch
	 * submits a new task. It asks for another run while entries remain and the list is subscribed.
	 */
	public boolean reQueue() {
		synchronized(com.zalvavio.nirvana.base.nClientChannelList.getPendingEvents(this.owner)) {
			com.zalvavio.nirvana.base.nClientChannelList.setPushPending(this.owner, com.zalvavio.nirvana.base.nClientChannelList.getPendingEvents(this.owner).size() == 0);
			return !com.zalvavio.nirvana.base.nClientChannelList.isPushPending(this.owner) && com.zalvavio.nirvana.base.nClientChannelList.isSubscribed(this.owner);
		}
	}

	public void execute() {
		nClientChannelList$nEventSignaturePair nextEvent = null;
		// The entry is taken under the lock but delivered outside it, so listener code does not
		// block dispatchers.
		synchronized(com.zalvavio.nirvana.base.nClientChannelList.getPendingEvents(this.owner)) {
			if(com.zalvavio.nirvana.base.nClientChannelList.getPendingEvents(this.owner).size() != 0) {
				nextEvent = (nClientChannelList$nEventSignaturePair)com.zalvavio.nirvana.base.nClientChannelList.getPendingEvents(this.owner).remove();
			}
		}
		if(nextEvent != null) {
			if(nextEvent.event instanceof com.zalvavio.nirvana.client.nConsumeEvent) {
				com.zalvavio.nirvana.client.nConsumeEvent event = (com.zalvavio.nirvana.client.nConsumeEvent)nextEvent.event;
				try {
					com.zalvavio.nirvana.base.nClientChannelList.relayEvent(this.channelList, event, nextEvent.signature);
				} catch(Throwable thr) {
					// Dont allow any exceptions out from the user.
					Logger.defaultLogger.writeEntry(7, thr);
				}
				// update the queue's sequence once the event has been delivered
				long sequence = event.getEventID();
				// Skipped in queue mode, or when the subscription queue has been cleared.
				if(!com.zalvavio.nirvana.base.nClientChannelList.isQueueMode(this.owner) && com.zalvavio.nirvana.base.nClientChannelList.getSubscriptionQueue(this.owner) != null) {
					com.zalvavio.nirvana.base.nClientChannelList.getSubscriptionQueue(this.owner).sequence = sequence;
				}
				synchronized(this) {
					// Fires once as the backlog shrinks to the low water mark (50 by default).
					if(com.zalvavio.nirvana.base.nClientChannelList.getPendingEvents(this.owner).size() == nConstants.getSubLowWater())
						com.zalvavio.nirvana.base.nClientChannelList.getSubscriptionQueue(channelList).unsubscribe();
				}
			} else if(nextEvent.event instanceof SubscriptionEvent) {
				com.zalvavio.nirvana.base.nClientChannelList.relayPurge(channelList, (SubscriptionEvent)nextEvent.event);
			}
		}
	}
}
