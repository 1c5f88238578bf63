package com.zalvavio.nirvana.client;

/**
 * Additional information for a join
 */
public class nJoinInformation {
	private String destination;
	private String selector;
	private int hopCount;
	private long lastEID;
	private boolean source;
	
	/**
	 * Constructor for nJoinInformation
	 * @param destination the destination channel
	 * @param hopCount the number of hops
	 * @param selector the subscription selector, if there is one 
	 * @param source if this session is the source of the join
	 * @param lastEID the last EID that was sent across the join
	 */
	public nJoinInformation(String destination, int hopCount, String selector, boolean source, long lastEID) {
		this.destination = destination;
		this.hopCount = hopCount;
		this.selector = selector;
		this.source = source;
		this.lastEID = lastEID;
	}
	
	/**
	 * Return the destination channel
	 * @return destination
	 */
	public String getDestination() {
		return this.destination;
	}
	
	/**
	 * The subscription selector string (if there is one)
	 * @return selector
	 */
	public String getSelector() {
		return this.selector;
	}
	
	/**
	 * The number of hops in between the destination and subscriber
	 * @return hopcount 
	 */
	public int getHopCount() {
		return this.hopCount;
	}

	/**
	 * The last EID that was sent across the join
	 * @return the last Event Id
	 */
	public long getLastEID() {
		return this.lastEID;
	}

	/**
	 * Find out if this session is the source of the join or not
	 * @return source
	 */
	public boolean isSource() {
		return this.source;
	}
}
