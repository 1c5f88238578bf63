package com.zalvavio.foundation;

/**
 * Listener interface whose onEvent method is called with a Connection.
 */
public interface Listener {
	/**
	 * Callback method.
	 * 
	 * @param connection The Connection passed to this listener.
	 */
	public void onEvent(Connection connection);
}
