package com.zalvavio.foundation;

/** A listener interface that is notified with a pair of Keyed objects.
 */
public interface PairListener {
	/** Notification with a pair of Keyed Objects.
	 */
	public void onPair(Keyed existing,Keyed duplicate);
}
