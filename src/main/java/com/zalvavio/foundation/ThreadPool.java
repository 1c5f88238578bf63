/*
 * Runs submitted Schedulable tasks on PoolWorker threads that share this pool's task list. submit
 * appends a task under the list's monitor, refusing the same object twice, and wakes one thread
 * waiting on lock. The package-level static accessors expose the pool's fields, the idle counter
 * among them, to the workers. setThreadCount grows the pool by creating workers, or shrinks it by
 * lowering poolSize and waking every waiter; shutdown sets poolSize to -1 and wakes waiters the
 * same way. As a Monitorable, getStatus reports health and execute re-creates missing or dead
 * workers.
 */
package com.zalvavio.foundation;

import com.zalvavio.foundation.base.Clock;
import com.zalvavio.foundation.base.MonitorRunner;
import com.zalvavio.foundation.base.Monitorable;
import com.zalvavio.foundation.base.Status;

public class ThreadPool implements Monitorable
{
    private String name;
    /**
     * Target thread count; it is -1 after shutdown.
     */
    private int poolSize;
    private RangeVector threads;
    private RangeVector tasks;
    private long waitTime;
    private long keepAlive;
    private long timeout;
    private int priority;
    private Object lock;
    private boolean resizable;
    /**
     * Changed only through incrementIdle and decrementIdle; getStatus fails while it is 0.
     */
    private int idleCount;
    private int maxSize;
    private int threadSeq;
    /**
     * Fixed at 2 and exposed through getSpare.
     */
    private int spare;
    private static ThreadPool instance = null;

    /**
     * Shared pool named CommonPool with 1 thread, keepAlive 5, timeout 50, priority 0 and at most
     * 5 threads, so it is resizable.
     */
    public static synchronized ThreadPool getDefault()
    {
        if (instance == null)
            instance = new ThreadPool("CommonPool", 1, 5, 50, 0, 5);
        return instance;
    }

    public ThreadPool()
    {
        this("Anonymous Thread Pool", 1, 0, 10000, 0, 1);
    }

    /**
     * The initial and maximum sizes are equal, so this pool is not resizable; timeout defaults to
     * 10000.
     */
    public ThreadPool(String aName, int aInitialSize)
    {
        this(aName, aInitialSize, 0, 10000, 0, aInitialSize);
    }

    public ThreadPool(String aName, int aInitialSize, int aKeepAlive, int aTimeout)
    {
        this(aName, aInitialSize, aKeepAlive, aTimeout, 0, aInitialSize);
    }

    public ThreadPool(String aName, int aInitialSize, int aKeepAlive, int aTimeout, int aPriority)
    {
        this(aName, aInitialSize, aKeepAlive, aTimeout, aPriority, aInitialSize);
    }

    public ThreadPool(String aName, int aInitialSize, int aKeepAlive, int aTimeout, int aPriority, int aMaxSize)
    {
        this.poolSize = 1;
        this.waitTime = 0L;
        this.keepAlive = 0L;
        this.timeout = 10000L;

        this.lock = new Object();
        this.resizable = false;
        this.idleCount = 0;
        this.maxSize = 0;
        this.threadSeq = 0;
        this.spare = 2;

        // A pool is resizable when its maximum differs from its initial size.
        this.resizable = (aInitialSize != aMaxSize);
        this.maxSize = aMaxSize;
        this.poolSize = aInitialSize;
        this.name = aName;
        this.keepAlive = aKeepAlive;
        this.timeout = aTimeout;
        this.priority = aPriority;
        // The thread and task lists are created before registering, so monitor calls and submit
        // never find them null.
        initThreads();
        MonitorRunner.getInstance().register(this);
    }

    public String getName()
    {
        return this.name;
    }

    public int getIdleCount()
    {
        return this.idleCount;
    }

    public int getTaskCount()
    {
        return this.tasks.size();
    }

    public void setWaitTime(long aWaitTime)
    {
        this.waitTime = aWaitTime;
    }

    public void setKeepAlive(long aKeepAlive)
    {
        this.keepAlive = aKeepAlive;
    }

    public void setTimeout(long aTimeout)
    {
        this.timeout = aTimeout;
    }

    public void shutdown() {
        MonitorRunner.getInstance().unregister(this);
        this.poolSize = -1;
        synchronized (this)
        {
            synchronized (this.lock)
            {
                this.lock.notifyAll();
            }
        }
    }

    /**
     * Values of 0 or less are ignored. Shrinking only lowers poolSize and wakes waiting threads;
     * the list keeps its workers. Growing adds aPoolSize minus poolSize workers, then sets
     * poolSize to the list size: with poolSize 2 and two workers, asking for 5 adds three workers
     * and poolSize becomes 5.
     */
    public void setThreadCount(int aPoolSize)
    {
        if (aPoolSize > 0)
            if (aPoolSize < this.poolSize)
            {
                this.poolSize = aPoolSize;
                synchronized (this.lock)
                {
                    this.lock.notifyAll();
                }
            }
            else
            {
                int count = aPoolSize - this.poolSize;
                for (int i = 0; i < count; i++)
                {
                    this.threads.add(new PoolWorker(this, this.name, this.threadSeq++, this.priority));
                }
                this.poolSize = this.threads.size();
            }
    }

    public int getThreadCount()
    {
        return this.threads.size();
    }

    /**
     * Duplicates are found by identity; containsTask takes the same monitor again, which Java
     * allows. notify wakes one thread waiting on lock.
     */
    public void submit(Schedulable aTask)
    {
        synchronized (this.tasks)
        {
            if (containsTask(aTask))
            {
                Logger.log(Logger.FATAL, "ThreadPool: <" + this.name + "> Duplicate task requested to be added to pool. Ignored");
                return;
            }
            this.tasks.add(aTask);
        }
        synchronized (this.lock)
        {
            this.lock.notify();
        }
    }

    /**
     * Fails, and logs each cause, when no thread is idle, when any worker with a nonzero startTime
     * has run for over 60 s, or when the list is empty. A pool named HTTP-Plugins, in any letter
     * case, skips the 60 s check.
     */
    public Status getStatus()
    {
        int unhealthy = 0;
        if (this.idleCount == 0)
        {
            Logger.log(Logger.FAILURE, "ThreadPool: <" + this.name + "> has no idle threads");
            unhealthy = 1;
        }
        long now = Clock.getElapsed();
        if (!name.equalsIgnoreCase("HTTP-Plugins"))
        {
            PoolWorker pw;
            for (int c = 0; c < this.threads.size(); c++)
            {
                pw = (PoolWorker)this.threads.elementAt(c);

                if ((pw.startTime != 0) && ((now - pw.startTime) > 60000L))
                {
                    unhealthy = 1;
                    if(pw.task != null)
                    {
                        Logger.log(Logger.FAILURE, "ThreadPool: <" + this.name + "> has been active for over 60 seconds running " + pw.task.getClass().toString());
                    }
                    else
                    {
                        Logger.log(Logger.FAILURE, "ThreadPool: <" + this.name + "> has been active for over 60 seconds running a null task");
                    }
                }
            }
        }

        if (this.threads.size() == 0)
        {
            Logger.log(Logger.FAILURE, "ThreadPool: <" + this.name + "> there are no threads in this pool");
            unhealthy = 1;
        }

        if (unhealthy != 0)
        {
            return Status.FAIL;
        }
        return Status.OK;
    }

    public synchronized void awaitIdle()
    {
    }

    public void execute() throws Exception {
        long now = Clock.getElapsed();

        // With no workers left, poolSize is zeroed first so that setThreadCount's grow branch adds
        // the whole count. For example, poolSize 3 gives three new workers and poolSize is 3
        // again, while poolSize 0 gives 2 workers.
        if (this.threads.size() == 0) {
            int size = 2;
            if (this.poolSize != 0) {
                size = this.poolSize;
                this.poolSize = 0;
            }
            setThreadCount(size);
        }

        // Replace worker threads that have died
        for (int c = 0; c < this.threads.size(); c++) {
            PoolWorker pw = (PoolWorker)this.threads.elementAt(c);
            boolean destroy = false;
            // Only workers whose startTime is more than 60 s in the past are checked for liveness.
            // A dead one is removed, and a new worker numbered with its index is appended.
            if (now - pw.startTime > 60000L) {
                if (pw.task != null) {
                }

                if (pw.isAlive() == false)
                {
                    Logger.log(Logger.FAILURE, "ThreadPool: <" + this.name + "> thread has died will restart now");
                    destroy = true;
                }

                if (destroy != false)
                {
                    this.threads.remove(c);
                    this.threads.addElement(new PoolWorker(this, this.name, c, this.priority));
                }
            }
        }
    }

    /**
     * Workers are numbered from threadSeq, which keeps rising across later growth.
     */
    private void initThreads()
    {
        this.threads = new RangeVector();
        this.tasks = new RangeVector();
        for (int i = 0; i < this.poolSize; i++)
        {
            this.threads.add(new PoolWorker(this, this.name, this.threadSeq++, this.priority));
        }
    }

    /**
     * Matches by identity under the tasks monitor.
     */
    public boolean containsTask(Schedulable aTask)
    {
        synchronized (this.tasks)
        {
            for (int i = 0; i < this.tasks.size(); i++)
            {
                if (this.tasks.elementAt(i) == aTask)
                    return true;
            }
            return false;
        }
    }

    static RangeVector getThreads(ThreadPool aPool)
    {
        return aPool.threads;
    }

    /**
     * Both idle helpers return the value before the change: with idleCount 3, incrementIdle
     * returns 3 and leaves 4.
     */
    static int incrementIdle(ThreadPool aPool)
    {
        return aPool.idleCount++;
    }

    static int getSize(ThreadPool aPool)
    {
        return aPool.poolSize;
    }

    static RangeVector getTasks(ThreadPool aPool)
    {
        return aPool.tasks;
    }

    static Object getLock(ThreadPool aPool)
    {
        return aPool.lock;
    }

    static long getTimeout(ThreadPool aPool)
    {
        return aPool.timeout;
    }

    static boolean isResizable(ThreadPool aPool)
    {
        return aPool.resizable;
    }

    static int decrementIdle(ThreadPool aPool)
    {
        return aPool.idleCount--;
    }

    static int getIdle(ThreadPool aPool)
    {
        return aPool.idleCount;
    }

    static int getMaxSize(ThreadPool aPool)
    {
        return aPool.maxSize;
    }

    static int getSpare(ThreadPool aPool)
    {
        return aPool.spare;
    }

    static long getKeepAlive(ThreadPool aPool)
    {
        return aPool.keepAlive;
    }

    static long getWaitTime(ThreadPool aPool)
    {
        return aPool.waitTime;
    }
}
