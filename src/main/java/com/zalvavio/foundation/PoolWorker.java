package com.zalvavio.foundation;

import com.zalvavio.foundation.base.Clock;

/**
* A worker thread that takes and runs tasks from a ThreadPool.
* @exclude
*/
class PoolWorker extends Thread {
    /**
     * The underlying pool.
     */
    private final ThreadPool pool;
    /**
     * Understands clean shutdown of thread.
     */
    boolean running;
    /**
     * time at which current task started.
     */
    long startTime;
    /**
     * Current tast being executed.
     */
    Schedulable task;
     /**
     * Create a new worker.
     * @param pool The creating pool
     * @param name thread name
     * @param threadNum number appended to the thread name
     * @param prio non-zero to run at maximum priority
     */
    public PoolWorker(final ThreadPool pool, final String name, final int threadNum, final int prio) {
        super();
        this.pool = pool;
        running = true;
        startTime = 0;
        task = null;
        setDaemon(true);
        if (prio != 0) {
            setPriority(Thread.MAX_PRIORITY);
        }
        // tidy name
        setName(name + ":" + threadNum);
        // count as idle.
        synchronized (ThreadPool.getThreads(pool)) {
            // The pool counts this worker as idle before start(), so the idle tally already
            // includes it when run() first takes a task; run() removes it from the count again on
            // exit.
            ThreadPool.incrementIdle(pool);
        }
        // The thread starts inside the constructor, so every field run() reads is assigned above
        // this line.
        start();
    }
    /**
     * Core's job done, time to wind this worker up.
     */
    private void retire() {
        // A size of -1 means the pool is shutting down, and workers then leave without touching
        // the thread list.
        if (ThreadPool.getSize(pool) == -1) {
            // Shutting down
            return;
        }
        synchronized (ThreadPool.getThreads(pool)) {
            // Only a surplus worker retires. Removing the last thread wakes whoever waits on the
            // pool monitor.
            if (ThreadPool.getThreads(pool).size() > ThreadPool.getSize(pool)) {
                running = false;
                ThreadPool.getThreads(pool).remove(this);
                if (ThreadPool.getThreads(pool).size() == 0) {
                    synchronized (pool) {
                        pool.notify();
                    }
                }
            }
        }
    }
    /**
     * Execute threads while running and retiring etc.
     */
    public void run() {
        // This is the pool size this worker last settled on. When it differs from pool.size, the
        // worker runs the retire check.
        int knownSize = ThreadPool.getSize(pool);
        long pickedUp = 0;
        while (running) {
            // wait for work or pool signal.
            task = null;
            synchronized (ThreadPool.getTasks(pool)) {
                if (ThreadPool.getTasks(pool).size() > 0) {
                    task = (Schedulable) ThreadPool.getTasks(pool).remove(0);
                    pickedUp++;
                }
            }
            // This is checked after the removal, so a task taken during shutdown is dropped
            // without running.
            if (ThreadPool.getSize(pool) == -1) {
                return;
            }
            // no task? - pool changed or no tasks, either way
            // check some things.
            if (task == null) {
                if (knownSize != ThreadPool.getSize(pool)) {
                    retire();
                    // knownSize moves only once the thread count matches, so workers keep trying
                    // to retire until enough have left.
                    if (ThreadPool.getSize(pool) == ThreadPool.getThreads(pool).size()) {
                        knownSize = ThreadPool.getSize(pool);
                    }
                }
                // wait until work arrives or the worker stops
                synchronized (ThreadPool.getLock(pool)) {
                    while (ThreadPool.getTasks(pool).size() == 0 && running) {
                        try {
                            // The wait is timed, so size changes and shutdown are noticed even
                            // without a notify. Interrupts are swallowed and the loop tests again.
                            ThreadPool.getLock(pool).wait(ThreadPool.getTimeout(pool));
                        } catch (Exception ie) {
                        } // eat
                        if (ThreadPool.getSize(pool) == -1) {
                            // halt.
                            return;
                        }
                    }
                }
            } else {
                if (ThreadPool.isResizable(pool)) {
                    synchronized (ThreadPool.getThreads(pool)) {
                        ThreadPool.decrementIdle(pool);
                        // No idle and room for growth thread size
                        if (ThreadPool.getIdle(pool) == 0
                                && ThreadPool.getMaxSize(pool) >= ThreadPool.getSize(pool)) {
                            pool.setThreadCount(ThreadPool.getSize(pool) + ThreadPool.getSpare(pool));
                        }
                    }
                }
                // we have work, do it.
                startTime = Clock.getElapsed();
                runTask(task); // safely runs task handling faults.
                startTime = 0;
                if (ThreadPool.isResizable(pool)) {
                    synchronized (ThreadPool.getThreads(pool)) {
                        ThreadPool.incrementIdle(pool);
                        // if we are idle and have spare then down size the
                        // pool.
                        if (ThreadPool.getIdle(pool) > (ThreadPool.getSpare(pool) * 3) 
                                && ThreadPool.getSize(pool) == ThreadPool.getThreads(pool).size()) {
                            pool.setThreadCount(ThreadPool.getSize(pool) - ThreadPool.getSpare(pool));
                        }
                    }
                }
            }
            // does the pool size need fixing?
            if (running) {
                // pause between tasks when configured
                boolean idleTimeout = (ThreadPool.getKeepAlive(pool) > 0) & (pickedUp > ThreadPool.getTasks(pool).size());

                if (idleTimeout) {
                    try {
                        Thread.sleep(ThreadPool.getKeepAlive(pool));
                    } catch (Exception e) {
                    }
                }
                if (knownSize != ThreadPool.getSize(pool) && running) {
                    retire();
                    synchronized (ThreadPool.getLock(pool)) {
                        // This wakes the waiting workers so they also see the size change.
                        ThreadPool.getLock(pool).notifyAll();
                    }
                    if (ThreadPool.getSize(pool) == ThreadPool.getThreads(pool).size()) {
                        knownSize = ThreadPool.getSize(pool);
                    }
                }
            }
        }
        // off pool and about to disappear, dec pool count.
        synchronized (ThreadPool.getThreads(pool)) {
            // This balances the idle++ in the constructor.
            ThreadPool.decrementIdle(pool);
        }
    }
    /**
     * Exeucte the worker's task.
     * @param t
     *            the task to execute.
     */
    private void runTask(Schedulable t) {
        try {
            // Ensure work.
            t.execute();
        } catch (java.lang.OutOfMemoryError o) {
            // OutOfMemoryError goes to the memory manager. Every other Throwable is logged so the
            // worker thread survives.
            MemoryManager.getInstance().handleOutOfMemory(o);
        } catch (Throwable ex) {
            Logger.log(Logger.FAILURE, "ThreadPool: Task exception below : " + getName());
            // Log the problem
            Logger.log(Logger.FAILURE, ex);
        }
        try {
            // The task is requeued even when execute() threw.
            if (t.reQueue()) {
                pool.submit(t);
            }
            // spread across cpu usage
            if (ThreadPool.getWaitTime(pool) > 0) {
                try {
                    Thread.sleep(ThreadPool.getWaitTime(pool));
                } catch (Exception ie) {
                }
            }
        } catch (Throwable ex) {
            // should never happen but paranoia check
            Logger.log(Logger.FAILURE, "ThreadPool: Task exception below : " + getName());
            Logger.log(Logger.FAILURE, ex);
        }
    }
} // End class PoolWorker
