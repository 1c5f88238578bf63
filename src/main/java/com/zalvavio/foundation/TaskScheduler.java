/*
 * Keeps ScheduledTasks in due-time order. scheduleAfter gives a task with no parent the
 * scheduler's pool, drops any earlier entry for the same object, stamps the new due time, inserts
 * the task and wakes the dispatch thread. run looks at the head of the queue and submits it when
 * it is due; otherwise it sleeps until then, but never for more than 10 s. The queue object guards
 * the list, while lock is used only for wait and notify. As a Monitorable, getStatus checks order
 * and thread liveness, and execute repairs both.
 */
package com.zalvavio.foundation;

import com.zalvavio.foundation.base.Clock;
import com.zalvavio.foundation.base.MonitorRunner;
import com.zalvavio.foundation.base.Monitorable;
import com.zalvavio.foundation.base.Status;

import java.util.Enumeration;

/**
 * Singleton dispatcher. A daemon thread keeps ScheduledTasks in a SortedElementList by due time and
 * submits due ones to their parent pool.
 */
public class TaskScheduler
        implements Monitorable, Runnable
{
    private SortedElementList queue;
    private boolean running = true;
    /**
     * Kept apart from the queue so the dispatch thread can wait without holding the queue's
     * monitor.
     */
    private Object lock;
    private ThreadPool pool;
    private Thread thread;
    /**
     * Milliseconds until the head task is due, as last computed by run; getStatus reads it.
     */
    private long nextDelay;
    private static TaskScheduler instance = null;

    public static synchronized TaskScheduler getInstance()
    {
        if (instance == null)
            instance = new TaskScheduler("Task - Scheduler");
        return instance;
    }

    protected TaskScheduler(String aName)
    {
        this.lock = new Object();

        // Below 8 MiB of total memory, the shared default pool is used. Otherwise a dedicated pool
        // is created, starting with 2 threads and growing to 20 at priority 5, and given a 60 s
        // timeout right after construction.
        if (Runtime.getRuntime().totalMemory() < 8388608L)
            this.pool = ThreadPool.getDefault();
        else
        {
            this.pool = new ThreadPool("Scheduler Worker Pool", 2, 0, 0, 5, 20);
            this.pool.setTimeout(60000L);
        }

        this.queue = new SortedElementList();
        this.thread = new Thread(this, aName);
        this.thread.setDaemon(true);
        this.thread.start();
        MonitorRunner.getInstance().register(this);
    }

    // Removes the task from the queue
    public void cancel(ScheduledTask aTask)
    {
        unschedule(aTask, true);
    }

    /**
     * Matches by identity first and falls back to removeElement only when removeEqualIfMissing is
     * set; cancel passes true, scheduleAfter false.
     */
    private void unschedule(ScheduledTask aTask, boolean removeEqualIfMissing)
    {
        synchronized (this.queue)
        {
            for (int i = 0; i < this.queue.size(); i++)
                if (aTask == this.queue.elementAt(i))
                {
                    this.queue.removeAt(i);
                    return;
                }
            if (removeEqualIfMissing)
                this.queue.removeElement(aTask);
        }
    }

    /**
     * Rescheduling a task that is already queued moves it rather than adding a second entry.
     */
    public void scheduleAfter(ScheduledTask aTask, long aDelay)
    {
        if (aTask.getParent() == null)
            aTask.setParent(this.pool);

        unschedule(aTask, false);

        aTask.scheduleAfter(aDelay);
        aTask.setQueue(this);

        int count = 0;
        synchronized (this.queue)
        {
            boolean result = true;
            // If insertSorted throws and the task is already present by identity, the call logs
            // and returns. Otherwise the task's sequence is raised and the insert is retried every
            // 100 ms, about 1000 times at most. These sleeps hold the queue's monitor, so the
            // dispatch thread and other callers wait meanwhile.
            while (result)
            {
                if (count > 1000)
                {
                    Logger.info("Failed to add task !!!!!!!");
                    return;
                }
                try
                {
                    this.queue.insertSorted(aTask);
                    result = false;
                }
                catch (Exception e)
                {
                    for (int i = 0; i < this.queue.size(); i++)
                    {
                        if ((aTask != this.queue.elementAt(i)))
                            continue;
                        Logger.log(Logger.FAILURE, "fThreadScheduler: Task already scheduled to run");
                        return;
                    }

                    aTask.setSequence(aTask.getSequence() + 1);

                    Logger.log(Logger.FAILURE, e);
                    Logger.info("Failed to add " + aTask.getClass().toString() + " with id " + aTask.getSequence());
                    getStatus();
                    count++;
                    try {
                        Thread.sleep(100L);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }
            }
        }
        // Wakes run so that a task due sooner than the current wait is not held back.
        wakeScheduler();
    }

    public void setPoolSize(int aSize)
    {
        this.pool.setThreadCount(aSize);
    }

    public int getThreadCount()
    {
        return this.pool.getThreadCount();
    }

    public void stop()
    {
        this.running = false;
        MonitorRunner.getInstance().unregister(this);
    }

    private void wakeScheduler()
    {
        synchronized (this.lock)
        {
            this.lock.notify();
        }
    }

    /**
     * Returns early on notify; interrupts are swallowed.
     */
    private void waitFor(long aDelay)
    {
        try
        {
            synchronized (this.lock)
            {
                this.lock.wait(aDelay);
            }
        }
        catch (Exception e)
        {
        }
    }

    public void run()
    {
        while (this.running)
        {
            if (this.queue.size() == 0)
            {
                waitFor(1000L);
            }
            else
            {
                // Reset so that after a failure below, nextDelay stays at -1 and the loop retries
                // right after the one-second back-off.
                this.nextDelay = -1L;

                synchronized (this.queue)
                {
                    try
                    {
                        ScheduledTask task = (ScheduledTask)this.queue.elementAt(0);

                        this.nextDelay = (task.getScheduledTime() - Clock.getElapsed());
                        // A due head is removed and submitted while the queue is held, and the
                        // loop then checks the next head without waiting.
                        if (this.nextDelay <= 0L)
                        {
                            this.queue.removeAt(0);
                            task.getParent().submit(task);
                        }
                    }
                    catch (Error e)
                    {
                        Logger.log(Logger.LOG, "fThreadScheduler: Processing java exception, recovering");
                        Logger.log(Logger.LOG, e);
                        waitFor(1000L);
                    }
                    catch (Throwable e)
                    {
                        Logger.log(Logger.LOG, "fThreadScheduler: Processing java exception, recovering");
                        Logger.log(Logger.LOG, e);
                        waitFor(1000L);
                    }
                }
                if (this.nextDelay <= 0L) continue;
                // Long delays are cut into 10 s waits, so a head due in 25 s is rechecked after
                // 10, 20 and then 25 s.
                if (this.nextDelay > 10000L)
                {
                    waitFor(10000L);
                }
                else
                    waitFor(this.nextDelay);
            }
        }
    }
    public Enumeration getTasks() {
        return this.queue.enumerate();
    }
    /**
     * A delay over 60 s is only logged. The check fails when due times decrease anywhere along the
     * queue or when the dispatch thread has died.
     */
    public Status getStatus() {
        if (this.nextDelay > 60000L) {
            Logger.log(Logger.FAILURE, "fThreadScheduler: The time for the delay is " + this.nextDelay);
        }

        long last = Long.MIN_VALUE;
        synchronized (this.queue)
        {
            for (int i = 0; i < this.queue.size(); i++)
            {
                ScheduledTask t = (ScheduledTask)this.queue.elementAt(i);
                if (last > t.getScheduledTime())
                {
                    Logger.log(Logger.FAILURE, "fThreadScheduler: Scheduled tasks are not in order");
                    return Status.FAIL;
                }
                last = t.getScheduledTime();
            }
        }

        if (this.thread.isAlive() == false)
        {
            Logger.log(Logger.FAILURE, "fThreadScheduler: The main thread for the thread scheduler has exited");
            return Status.FAIL;
        }

        return Status.OK;
    }

    /**
     * Reinserts any task due earlier than the one before it, and starts a new dispatch thread if
     * the old one has exited.
     */
    public void execute() throws Exception
    {
        long last = Long.MIN_VALUE;

        synchronized (this.queue)
        {
            for (int i = 0; i < this.queue.size(); i++)
            {
                ScheduledTask t = (ScheduledTask)this.queue.elementAt(i);
                if (last > t.getScheduledTime())
                {
                    Logger.log(Logger.FAILURE, "fThreadScheduler: Reordering tasks");

                    this.queue.removeElement(t);
                    this.queue.insertSorted(t);
                }
                last = t.getScheduledTime();
            }
        }

        if (this.thread.isAlive() == false)
        {
            this.thread = new Thread(this, "Task - Scheduler");
            this.thread.setDaemon(true);
            this.thread.start();
        }
    }

    /**
     * Matches by identity only, under the queue's monitor.
     */
    public boolean containsTask(ScheduledTask aTask)
    {
        synchronized (this.queue)
        {
            for (int i = 0; i < this.queue.size(); i++)
            {
                if (aTask == this.queue.elementAt(i))
                    return true;
            }
            return false;
        }
    }
}
