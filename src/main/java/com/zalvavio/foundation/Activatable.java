package com.zalvavio.foundation;

/**
 * Interface that defines an object that can indicate if it's active or not
 *
 */
public interface Activatable {

	/**
	 * Call to ascertain if the object is active or not
	 */
	public boolean isActive();
}
