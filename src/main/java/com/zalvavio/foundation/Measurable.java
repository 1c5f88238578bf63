package com.zalvavio.foundation;

/**
 * Interface to indicate that a particular object contains some numeric
 * value.
 * 
 */
public interface Measurable {
	/**
	 * Returns the current value.
	 *
	 * @param aReset Whether the count should be reset.
	 *
	 * @return The current value.
	 */
	public int getCount(boolean aReset);
	/**
	 * Returns the timestamp of collection
	 */
	public long getTimestamp();
	/**
	 * Returns the name of the Measurable.
	 */
	public String getName();
}
