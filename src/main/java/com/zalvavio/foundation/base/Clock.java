/*
 * Shares one wall-clock reading and a running elapsed counter between callers, both kept current
 * by a daemon TimerThread created with the singleton when the class loads. The timer refreshes the
 * cached fields through the package-level setters below and calls registered TimeListeners about
 * once a minute. now(), getElapsed() and the two conversion methods only read that shared state.
 */
package com.zalvavio.foundation.base;

import com.zalvavio.foundation.RangeVector;

public class Clock
{
	public static long getTicks()
	{
		return instance.ticks;
	}

	public static void setInterval(long newInterval)
	{
		// Values of 5 or less, or above 100, are ignored and the previous interval stays;
		// setInterval(5) leaves the default 20.
		if ((newInterval > 5L) && (newInterval <= 100L)) {
			interval = newInterval;
		}
	}

	public static long getElapsed()
	{
		return instance.timer.getElapsed();
	}

	public static long toElapsed(long millis)
	{
		// Turns a counter reading into wall-clock time by shifting the cached millis back by its
		// age: counter 1000, cached millis 50000, argument 900 gives 49900.
		long elapsed = TimerThread.readElapsed(instance.timer) - millis;
		return instance.millis - elapsed;
	}

	public static long fromElapsed(long ticks)
	{
		long elapsed = instance.millis - ticks;
		return TimerThread.readElapsed(instance.timer) - elapsed;
	}

	public static long now()
	{
		// The system clock is read again only after the timer has moved past the last check, so
		// calls between ticks return the cached value.
		if (instance.lastCheck < TimerThread.readElapsed(instance.timer)) {
			instance.lastCheck = TimerThread.readElapsed(instance.timer);
			instance.millis = System.currentTimeMillis();
		}
		return instance.millis;
	}

	public static void addListener(TimeListener newListener)
	{
		listeners.add(newListener);
	}

	public static void removeListener(TimeListener listener)
	{
		listeners.remove(listener);
	}

	private long ticks;
	private long millis;
	private long lastCheck;
	private TimerThread timer;
	private static long interval = 20L;

	private static Clock instance = new Clock();
	private static RangeVector listeners = new RangeVector();

	private Clock()
	{
		ticks = 0L;
		millis = 0L;
		lastCheck = 0L;

		timer = new TimerThread(this);
	}

	static long setMillis(Clock clock, long value)
	{
		clock.millis = value;return value;
	}

	static long getInterval()
	{
		return interval;
	}

	static long readTicks(Clock clock)
	{
		return clock.ticks;
	}

	static long readMillis(Clock clock)
	{
		return clock.millis;
	}

	static RangeVector getListeners()
	{
		return listeners;
	}

	static long setLastCheck(Clock clock, long value)
	{
		clock.lastCheck = value;return value;
	}

	static long setTicks(Clock clock, long value)
	{
		clock.ticks = value;return value;
	}
}
