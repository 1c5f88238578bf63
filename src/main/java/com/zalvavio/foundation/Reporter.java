package com.zalvavio.foundation;

/** Interface receiving reports, typically from Loggers.
 *
 */
public interface Reporter {
	/**
	 * Receives each formatted entry as "[timestamp],Level,message".
	 */
	public void report(String reportEvent);
}
