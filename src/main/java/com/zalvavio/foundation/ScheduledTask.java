/*
 * Base for time-ordered tasks. Each task holds a scheduledTime on the Clock.getElapsed scale and a
 * sequence number from a static counter. equals and lessThan compare by time, then by sequence, so
 * tasks due at the same moment keep creation order. reQueue asks the subclass's reSchedule for a
 * delay and, unless it is -1, reschedules through the TaskScheduler given by setQueue.
 */
package com.zalvavio.foundation;

import java.util.Observable;

public abstract class ScheduledTask extends Observable implements Schedulable, Keyed
{
    private long scheduledTime;
    private int sequence = 0;
    private TaskScheduler queue;
    private ThreadPool parent;
    /**
     * Counter shared by all tasks; each constructor takes the current value and advances it.
     */
    private static int nextSequence = 0;

    public ScheduledTask()
    {
        parent = null;
        scheduledTime = com.zalvavio.foundation.base.Clock.getElapsed();
        sequence = nextSequence++;
    }

    public ScheduledTask(ThreadPool threadPool)
    {
        parent = threadPool;
        scheduledTime = com.zalvavio.foundation.base.Clock.getElapsed();
        sequence = nextSequence++;
    }

	public ScheduledTask(ThreadPool threadPool, long delay)
	{
		parent = threadPool;
		// delay is on the same scale as Clock.getElapsed().
		scheduledTime = delay + com.zalvavio.foundation.base.Clock.getElapsed();
		sequence = nextSequence++;
	}

	public long getScheduledTime()
	{
		return scheduledTime;
	}

	public ThreadPool getParent()
	{
		return parent;
	}
	public void setParent(ThreadPool pool)
	{
		parent = pool;
	}


	public void scheduleAfter(long alarm)
	{
		scheduledTime = alarm + com.zalvavio.foundation.base.Clock.getElapsed() ;
	}

	public abstract long reSchedule();


	/**
	 * Returns false on both paths. When reSchedule gives a delay other than -1, setQueue must
	 * already have been called, or the null queue throws NullPointerException.
	 */
	public boolean reQueue()
	{
		long nextTime = reSchedule();
		if ( nextTime != -1 )
		{
			queue.scheduleAfter(this, nextTime);
		}
		else
		{
			return false;
		}
		return false;
	}

	public int getSequence()
	{
		return sequence;
	}

	public void setSequence(int sequence)
	{
		this.sequence = sequence;
	}

    public void setQueue(TaskScheduler queue)
    {
        this.queue = queue;
    }

    public boolean equals(Object obj)
    {
        return timeDifference(obj)==0;
    }

    public boolean lessThan(Object obj)
    {
        return timeDifference(obj)<0;
    }

    /**
     * A Long compares by time only. Another task compares by time, then by sequence: two tasks due
     * at 5000 with sequences 3 and 7 give -4, so the first is lessThan the second. Any other type
     * gives 1, so equals and lessThan are both false.
     */
    private long timeDifference(Object obj)
    {
        if ( obj instanceof Long )
        {
            Long other = (Long) (obj);
            return (scheduledTime-other.longValue());
        }
        if ( obj instanceof ScheduledTask )
        {
            ScheduledTask other = (ScheduledTask) (obj);
            long scheduledTimeDiff = scheduledTime - other.scheduledTime;
            if ( scheduledTimeDiff == 0)
                return sequence - other.sequence;
            else
                return scheduledTimeDiff;
        }
        else
            return 1;
    }
    public boolean equals(long scheduledFor)
    {
        return scheduledTime==scheduledFor;
    }

    public boolean lessThan(long scheduledFor)
    {
        return scheduledTime<scheduledFor;
    }

    public abstract void execute();

}
