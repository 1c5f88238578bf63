package com.zalvavio.nirvana.client;

public final class nQueuePeekContext {

private int index;

private int windowSize;

private boolean hasMore;

private final String selector;

/**
 * Creates a new nQueuePeekContext container
 */
public nQueuePeekContext() {
	this(0, null);
}

/**
 * Creates a new nQueuePeekContext container
 * 
 * @param windowSize the size of the window for the Peek batch
 */
public nQueuePeekContext(int windowSize) {
	this(windowSize, null);
}

/**
 * Creates a new nQueuePeekContext container
 * 
 * @param windowSize the size of the window for the Peek batch
 * @param selector an event selector
 */
public nQueuePeekContext(int windowSize, String selector) {
	this.windowSize = windowSize;
	this.index = 0;
	this.hasMore = true;
	this.selector = selector;
}


/**
 * A boolean flag to indicate if there are further events available for peeking.
 * 
 * @return True if more events are available
 */
public final boolean hasMore() {
    return this.hasMore;
}

/**
 * Used to resume the peek operation. After hasMore() returns true, then use this
 * method to resume the peek operation at the next batch of events.
 * 
 * @return the index to resume from
 */
public final int getIndex() {
    return this.index;
}

/**
 * Used to resume the peek operation from a specific index.
 * 
 * @param index The index to start from
 */
public final void setIndex(int index) {
    this.index = index;
}

   /**
     * Returns the defined windows size.
     *
     * @return The window size for this context object
     */
public final int getWindowSize() {
    return this.windowSize;
}

   /**
     * Allows the window size to be changed.
     *
     * @param windowSize the new window size for this context object
     */
public final void setWindowSize(int windowSize) {
    this.windowSize = windowSize;
}

	
	/**
	 * Sets the hasMore flag so callers can identify if the context is depleted
	 * @param hasMore - True if there are more events to peek
	 */
	public final void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
	
	/*
	 * Returns the selector
	 */
	public final String getSelector(){
		return selector;
	}





}
