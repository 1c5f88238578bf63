/*
 * Read-only snapshot of queue status built from a ChannelStatusReply; there are no setters, so
 * values never change after construction.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.ChannelStatusReply;

public class nQueueDetails  {
	private int noOfReaders;
	private int noOfEvents;
	private long firstEventTime;
	private long lastEventTime;
	private long totalMemorySize;

	public int getNoOfReaders() {
		return this.noOfReaders;
	}

	public int getNoOfEvents() {
		return this.noOfEvents;
	}

	public long getTotalMemorySize() {
		return this.totalMemorySize;
	}

	public long getFirstEventTime() {
		return this.firstEventTime;
	}

	public long getLastEventTime() {
		return this.lastEventTime;
	}

	/**
	 * Each field takes one reply getter: readers from getQueueDepth, events from getBatchSize,
	 * first and last times from getFirstSeq and getLastSeq, and memory size from getTimestamp.
	 */
	protected nQueueDetails(ChannelStatusReply statusReply) {
		this.noOfReaders = statusReply.getQueueDepth();
		this.noOfEvents = statusReply.getBatchSize();
		this.firstEventTime = statusReply.getFirstSeq();
		this.lastEventTime = statusReply.getLastSeq();
		this.totalMemorySize = statusReply.getTimestamp();
	}

}
