/*
 * Daemon thread that runs the given queue's processLoop, so it does not keep the JVM alive.
 */
package com.zalvavio.foundation;

class TaskThread extends Thread
{
	private final ThreadedProcessQueue target;
	public TaskThread(ThreadedProcessQueue target)
	{
		super();
		this.target = target;
		setDaemon(true);
	}
	
	public void run()
	{
		target.processLoop();
	}
}
