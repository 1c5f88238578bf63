package com.zalvavio.foundation.base;

/**
 * Daemon thread that advances elapsed by the interval plus the ticks correction on each wait, and
 * refreshes the Clock's cached millis.
 */
class TimerThread extends Thread
{
	private final Clock owner;
	public TimerThread(Clock owner)
	{
		this.owner = owner;
		this.elapsed = 0L;

		Clock.setMillis(owner, System.currentTimeMillis());

		setDaemon(true);
		setName("acme fTimer Runner");

		// Started from the constructor, so the clock runs as soon as the Clock is built.
		start();
	}

	public long getElapsed()
	{
		return elapsed;
	}

	public void run()
	{
		setPriority(Thread.MAX_PRIORITY);

		int counter = 0;
		long lastAccuracy = 0L;
		long lastCheckMillis = System.currentTimeMillis();
		long start = System.currentTimeMillis();

		// First minute boundary after start. For example, start 125000 gives 120000 + 60000 =
		// 180000.
		long nextMinute = start - start % 60000L;
		nextMinute += 60000L;
		while (true) try
		{
			synchronized (this)
			{
				wait(Clock.getInterval());
				elapsed += Clock.getInterval() + Clock.readTicks(owner);
			}

			counter++;
			Clock.setMillis(owner, System.currentTimeMillis());
			// every 10 ticks: notify minute listeners and correct the tick length against the wall clock
			if (counter == 10)
			{
				if (nextMinute < Clock.readMillis(owner)) {
					for (int i = 0; i < Clock.getListeners().size(); i++) {
						// A listener that throws, or one removed meanwhile, costs only its own
						// call; the later listeners, the minute and the drift check go on.
						try {
							((TimeListener)Clock.getListeners().elementAt(i)).onTick(
									nextMinute);
						}
						catch (Exception e) {
						}
					}
					nextMinute = Clock.readMillis(owner) - Clock.readMillis(owner) % 60000L + 
							60000L;
				}

				Clock.setLastCheck(owner, elapsed);
				long now = Clock.readMillis(owner);
				// Drift over 10 waits: measured wall time minus expected. With interval 20, ticks
				// 0 and 215 ms measured, that is 215 - 200 = 15.
				long accuracy = now - lastCheckMillis - 10L * (Clock.getInterval() + 
						Clock.readTicks(owner));
				// Drift outside 1 to 199 ms, such as a wall-clock jump, is not added to elapsed.
				if ((accuracy > 0) && (accuracy < 200))
				{
					elapsed += accuracy;
					// The per-wait correction changes only when two checks in a row measure the
					// same drift. For example, 15 twice sets ticks to 1.
					if (lastAccuracy == accuracy) {
						Clock.setTicks(owner, accuracy / 10L);
					}
				}

				lastAccuracy = accuracy;

				lastCheckMillis = Clock.readMillis(owner);
				counter = 0;
			}
		}
		catch (Exception e)
		{
		}
	}

	private long elapsed;
	static long readElapsed(TimerThread timer)
	{
		return timer.elapsed;
	}
}
