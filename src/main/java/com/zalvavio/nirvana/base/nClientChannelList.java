/*
 * Keeps one client channel's subscription state and hands incoming events, purge notices and
 * connection updates to the registered listeners. With no dispatcher thread pool, dispatchEvent
 * and dispatchPurge call the listener on the caller's thread. With a dispatcher, they append to
 * pendingEvents and submit the shared nPushTask, which removes and delivers one entry per execute
 * call. pendingEvents is guarded by its own monitor, and pushPending decides whether a dispatch
 * must submit the task again. Events and purges are dropped until activate sets subscribed.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.CompositeName;
import com.zalvavio.foundation.GrowableObjectQueue;
import com.zalvavio.foundation.Keyed;
import com.zalvavio.foundation.Logger;
import com.zalvavio.foundation.RangeVector;
import com.zalvavio.foundation.Schedulable;
import com.zalvavio.foundation.ThreadPool;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelConnectionListener;
import com.zalvavio.nirvana.client.nChannelWatcher;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nMessageValidator;
import com.zalvavio.nirvana.client.nSignedEventListener;

/**
 * Keyed ordering and equality come from channelAttributes, so setChannelAttributes must run before
 * the list is compared.
 */
public class nClientChannelList implements Keyed {
	private nEventListener eventListener = null;
	protected nMessageValidator messageValidator = null;
	private nChannelAttributes channelAttributes;
	private GrowableObjectQueue pendingEvents = new GrowableObjectQueue();
	private nPushTask pushTask;
	private String subscriptionName = null;
	/**
	 * Derived from the channel mode; in queue mode the subscription queue's sequence is not
	 * advanced after each delivery.
	 */
	private boolean queueMode = false;
	private nChannelQueue subscriptionQueue;
	private nChannelQueue channelQueue;
	private ThreadPool dispatcher;
	/**
	 * True means the push task needs submitting: a dispatch that finds it true clears it and
	 * submits pushTask, and nPushTask.reQueue sets it back to true only when pendingEvents is
	 * empty.
	 */
	private boolean pushPending = true;
	/**
	 * While false, every dispatched event and purge is dropped; only activate sets it and
	 * unsubscribe clears it.
	 */
	private boolean subscribed = false;
	protected RangeVector connectionListeners = new RangeVector();

	public nClientChannelList(nChannelQueue channelQueue, ThreadPool dispatcher) {
		this.dispatcher = dispatcher;
		this.channelQueue = channelQueue;
		// The same instance is passed as owner and target, so the task reads state from and
		// delivers through this list.
		this.pushTask = new nPushTask(this, this);
	}

	public nChannelQueue getChannelQueue() {
		return this.channelQueue;
	}

	public boolean hasEventListener() {
		return this.eventListener != null;
	}

	public boolean hasConnectionListeners() {
		return this.connectionListeners.size() != 0;
	}

	/**
	 * Only the first non-null dispatcher is kept; later calls are ignored while one is set.
	 */
	public synchronized void setDispatcher(ThreadPool newDispatcher) {
		if(this.dispatcher == null)
		{
			this.dispatcher = newDispatcher;
		}
	}

	public void setChannelAttributes(nChannelAttributes channelAttributes) {
		this.channelAttributes = channelAttributes;
		// CHAN_MODE_QUEUE is 101; any other mode, such as CHAN_MODE_NORMAL (100), leaves queueMode
		// false.
		this.queueMode = this.channelAttributes.getChannelMode() == nConstants.CHAN_MODE_QUEUE;
	}

	public nChannelAttributes getChannelAttributes() {
		return this.channelAttributes;
	}

	public String getChannelName() {
		return this.channelAttributes.getName();
	}

	public void drainPending() {
		// Holding the pendingEvents lock stops dispatchers adding entries while the backlog is
		// discarded and the queues are asked for events or destruction.
		synchronized (pendingEvents) {
			while(pendingEvents.size() != 0) {
				pendingEvents.remove();
			}
			try {
				if(subscriptionQueue != null && hasEventListener())
				{
					subscriptionQueue.requestEvents();
				}
				if(hasConnectionListeners())
				{
					channelQueue.requestDestroy();
				}
			} catch(Exception except) {
				Logger.defaultLogger.log(Logger.FAILURE, except);
			}
		}
	}

	public boolean hasConnectionListener(nChannelConnectionListener listener) {
		return connectionListeners.contains(listener);
	}

	public void addConnectionListener(nChannelConnectionListener listener) {
		connectionListeners.addElement(listener);
	}

	public void removeConnectionListener(nChannelConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	public void removeAllConnectionListeners() {
		connectionListeners.removeAllElements();
	}

	public String getSubscriptionName() {
		return subscriptionName;
	}

	public nMessageValidator getMessageValidator() {
		return messageValidator;
	}

	public void notifyConnection(ConnectionUpdate update) {
		if(connectionListeners.size() == 0)
			return;
		// Stays empty for a removed connection; for a new one it holds one string per part of the
		// attributes name, so two parts give a two-element array.
		String realms[] = new String[0];
		// type 0 is a new connection, anything else a removed one
		if(update.getType() == ConnectionUpdate.NEW_CONNECTION) {
			CompositeName realmNames = update.getAttributes();
			realms = new String[realmNames.getParts().size()];
			for(int i = 0;i < realms.length;++i)
				realms[i] = realmNames.getParts().elementAt(i).toString();
		}
		for(int i = 0;i < connectionListeners.size();++i) {
			nChannelConnectionListener listener = (nChannelConnectionListener)connectionListeners.elementAt(i);
			if(update.getType() == ConnectionUpdate.NEW_CONNECTION)
				listener.newConnection(update.getName(), realms, update.getUrl(), update.getRemark(), update.getDetail());
			else
				listener.delConnection(update.getName());
		}
	}

	public void dispatchPurge(SubscriptionEvent subscriptionEvent) {
		if(!subscribed)
			return;
		// Without a dispatcher the purge reaches the listener on the calling thread.
		if(dispatcher == null)
			this.notifyPurge(subscriptionEvent);
		else {
			synchronized(this.pendingEvents) {
				nEventSignaturePair newEvent = new nEventSignaturePair(this);
				newEvent.event = subscriptionEvent;
				// Purge entries carry no signature; nPushTask tells them apart from events by the
				// type of the event field.
				newEvent.signature = null;
				this.pendingEvents.add(newEvent);
				if(this.pushPending) {
					this.pushPending = false;
					dispatcher.submit(this.pushTask);
				}
			}
		}
	}

	public void dispatchEvent(com.zalvavio.nirvana.client.nConsumeEvent event, byte[] signature) {
		if(!subscribed)
			return;
		// sequence is the queue's last event id when this event arrives, so ack on a non-queue
		// channel sends the range from this event's id up to that value.
		event.queue = this.subscriptionQueue;
		event.sequence = subscriptionQueue.lastEventId;
		if(dispatcher == null) {
			// take the sequence id off the event before it is delivered
			long sequence = event.getEventID();
			deliverEvent(event, signature);
			// Queue-mode channels do not track a delivered sequence.
			if(!this.queueMode)
				subscriptionQueue.sequence = sequence;
			if(subscriptionQueue.closed) {
				try {
					event.ack();
				} catch(Exception etc) {
					// ditch the ack exception
				}
			}
		} else {
			synchronized(pendingEvents) {
				nEventSignaturePair newEvent = new nEventSignaturePair(this);
				newEvent.event = event;
				newEvent.signature = signature;
				pendingEvents.add(newEvent);
				if(pushPending) {
					pushPending = false;
					dispatcher.submit(this.pushTask);
				}
			}
		}
		// The test is equality, not >=, so pauseDelivery() runs once as the backlog grows through the
		// high water mark (200 by default). nPushTask calls resumeDelivery() at the low water mark.
		synchronized(this) {
			if(pendingEvents.size() == nConstants.getSubHighWater())
				subscriptionQueue.pauseDelivery();
		}
	}

	private void notifyPurge(SubscriptionEvent subscriptionEvent) {
		try
		{
			if(this.eventListener instanceof nChannelWatcher)
			{
				((nChannelWatcher)this.eventListener).purge(subscriptionEvent.getStartSeq(), subscriptionEvent.getEndSeq(), subscriptionEvent.getLabel());
			}
		}
		catch (Exception ex)
		{
			Logger.log(Logger.FATAL, ex);
		}
	}

	/**
	 * A signature is validated only when a validator is set and the listener is an
	 * nSignedEventListener. A plain listener gets the event unvalidated. With a validator, an
	 * event without a signature fails validation and goes to error(), except the channel-deleted
	 * notice (ID -2) that the client makes itself. Listener exceptions never escape this method.
	 */
	private void deliverEvent(com.zalvavio.nirvana.client.nConsumeEvent event, byte[] signature) {
		try {
			if(this.subscriptionName != null) {
				event.queue = this.subscriptionQueue;
			}
			if(messageValidator != null && (signature != null || event.getEventID() != -2)) {
				if(eventListener instanceof nSignedEventListener) {
					Object result = null;
					try {
						// If validate throws, go() is never called; if go() itself throws, error()
						// is called as well, with the event's signature.
						result = event.validate(messageValidator);
						((nSignedEventListener)eventListener).go(event, result);
					} catch(Exception exception) {
						((nSignedEventListener)eventListener).error(event, event.getSignature(), exception);
					}
				} else {
					eventListener.go(event);
				}
			} else {
				try {
					eventListener.go(event);
				} catch(Throwable etc) {
					// exceptions from the listener are ignored
				}
			}
		} catch(Throwable thr) {
			Logger.defaultLogger.writeEntry(Logger.FATAL, thr);
		}
		// Runs even when the listener failed, so a closed subscription acknowledges every event
		// passed in here.
		try {
			if(subscriptionQueue.closed)
				event.ack();
		} catch(Exception exception) {
		}
	}

	public synchronized void unsubscribe(nEventListener listener) {
		// Cleared first so later dispatchEvent and dispatchPurge calls return at once; entries
		// still pending are discarded, not delivered.
		subscribed = false;
		while(pendingEvents.size() != 0) {
			pendingEvents.remove();
		}
		eventListener = null;
		subscriptionName = null;
		subscriptionQueue.closed = false;
		subscriptionQueue = null;
	}

	public void subscribe(nEventListener listener, nMessageValidator validator, boolean closed, String name, nChannelQueue queue) throws nChannelAlreadySubscribedException {
		attachListener(listener, validator, queue);
		// attachListener resets closed to false, so this assignment must come after it.
		subscriptionQueue.closed = closed;
		subscriptionName = name;
	}

	public void attachListener(nEventListener listener, nMessageValidator validator, nChannelQueue queue) throws nChannelAlreadySubscribedException {
		// A second listener is refused until unsubscribe clears eventListener.
		if(eventListener != null)
			throw new nChannelAlreadySubscribedException();
		eventListener = listener;
		messageValidator = validator;
		subscriptionQueue = queue;
		subscriptionQueue.closed = false;
	}

	public void activate() {
		subscribed = true;
		// Replaces any queue given to attachListener with the channel queue, which dispatchEvent
		// then stamps on each event and whose closed flag decides auto-acknowledgement.
		subscriptionQueue = channelQueue;
	}

	public boolean equals(Object rhs) {
		// Keyed comparisons are delegated to the channel attributes.
		return channelAttributes.equals(rhs);
	}
	public boolean lessThan(Object rhs) {
		return channelAttributes.lessThan(rhs);
	}

	public boolean equals(long rhs) {
		return channelAttributes.equals(rhs);
	}
	public boolean lessThan(long rhs) {
		return channelAttributes.lessThan(rhs);
	}

	public nEventListener getEventListener() {
		return eventListener;
	}

	// accessors used by the push task
	static GrowableObjectQueue getPendingEvents(nClientChannelList instance) { 
		return instance.pendingEvents; 
	}
	static boolean setPushPending(nClientChannelList instance, boolean pushPending) { 
		return (instance.pushPending = pushPending); 
	}
	static boolean isPushPending(nClientChannelList instance) { 
		return instance.pushPending; 
	}
	static boolean isSubscribed(nClientChannelList instance) { 
		return instance.subscribed; 
	}
	static void relayEvent(nClientChannelList instance, com.zalvavio.nirvana.client.nConsumeEvent event, byte[] signature) { 
		instance.deliverEvent(event, signature); 
	}
	static boolean isQueueMode(nClientChannelList instance) { 
		return instance.queueMode; 
	}
	static nChannelQueue getSubscriptionQueue(nClientChannelList instance) { 
		return instance.subscriptionQueue; 
	}
	static void relayPurge(nClientChannelList instance, SubscriptionEvent subscriptionEvent)
	{
		instance.notifyPurge(subscriptionEvent);
	}

	/**
	 * Pairs a queued item with its signature; event holds either an nConsumeEvent or a
	 * SubscriptionEvent.
	 */
	public static class nEventSignaturePair {
		private final nClientChannelList owner;

		public nEventSignaturePair(nClientChannelList owner) {
			this.owner = owner;
		}

		public Object event;
		public byte[] signature;
	}

	/**
	 * Drains one list's pendingEvents on the dispatcher, one entry per execute call.
	 */
	public static class nPushTask implements Schedulable {

		private final nClientChannelList owner;

		nClientChannelList channelList;

		public nPushTask(nClientChannelList owner, nClientChannelList channelList) {
			this.owner = owner;
			this.channelList = channelList;
		}

		public boolean reQueue() {
			synchronized(nClientChannelList.getPendingEvents(this.owner)) {
				// Marks the list idle when the queue is empty so the next dispatch submits the
				// task again.
				nClientChannelList.setPushPending(this.owner, nClientChannelList.getPendingEvents(this.owner).size() == 0);
				// True only while entries remain and the list is still subscribed.
				return !nClientChannelList.isPushPending(this.owner) && nClientChannelList.isSubscribed(this.owner);
			}
		}

		public void execute() {
			nEventSignaturePair nextEvent = null;
			// Only the removal is locked; delivery runs outside the lock so dispatchers are not
			// held up by a slow listener.
			synchronized(nClientChannelList.getPendingEvents(this.owner)) {
				if(nClientChannelList.getPendingEvents(this.owner).size() != 0) {
					nextEvent = (nEventSignaturePair)nClientChannelList.getPendingEvents(this.owner).remove();
				}
			}
			if(nextEvent != null) {
				if(nextEvent.event instanceof com.zalvavio.nirvana.client.nConsumeEvent) {
					com.zalvavio.nirvana.client.nConsumeEvent event = (com.zalvavio.nirvana.client.nConsumeEvent)nextEvent.event;
					try {
						nClientChannelList.relayEvent(this.channelList, event, nextEvent.signature);
					} catch(Throwable thr) {
						// Dont allow any exceptions out from the user.
						Logger.defaultLogger.writeEntry(Logger.LOG, thr);
					}
					// update the queue's sequence once the event has been delivered
					long sequence = event.getEventID();
					if(!nClientChannelList.isQueueMode(this.owner) && nClientChannelList.getSubscriptionQueue(this.owner) != null) {
						nClientChannelList.getSubscriptionQueue(this.owner).sequence = sequence;
					}
					synchronized(this) {
						// Checked after the entry was removed, so the equality fires once as the
						// backlog shrinks through the low water mark, 50 by default; after a pause
						// at 200, the removal that leaves 50 entries resumes delivery.
						if(nClientChannelList.getPendingEvents(this.owner).size() == nConstants.getSubLowWater())
							nClientChannelList.getSubscriptionQueue(channelList).resumeDelivery();
					}
				} else if(nextEvent.event instanceof SubscriptionEvent) {
					// Purges skip the sequence update and the low water check.
					nClientChannelList.relayPurge(channelList, (SubscriptionEvent)nextEvent.event);
				}
			}
		}
	}
}
