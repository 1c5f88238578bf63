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
        synchronized (pool.threads) {
            // The pool counts this worker as idle before start(), so the idle tally already
            // includes it when run() first takes a task; run() removes it from the count again on
            // exit.
            pool.idle++;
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
        if (pool.size == -1) {
            // Shutting down
            return;
        }
        synchronized (pool.threads) {
            // Only a surplus worker retires. Removing the last thread wakes whoever waits on the
            // pool monitor.
            if (pool.threads.size() > pool.size) {
                running = false;
                pool.threads.remove(this);
                if (pool.threads.size() == 0) {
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
        int knownSize = pool.size;
        long pickedUp = 0;
        while (running) {
            // wait for work or pool signal.
            task = null;
            synchronized (pool.tasks) {
                if (pool.tasks.size() > 0) {
                    task = (Schedulable) pool.tasks.remove(0);
                    pickedUp++;
                }
            }
            // This is checked after the removal, so a task taken during shutdown is dropped
            // without running.
            if (pool.size == -1) {
                return;
            }
            // no task? - pool changed or no tasks, either way
            // check some things.
            if (task == null) {
                if (knownSize != pool.size) {
                    retire();
                    // knownSize moves only once the thread count matches, so workers keep trying
                    // to retire until enough have left.
                    if (pool.size == pool.threads.size()) {
                        knownSize = pool.size;
                    }
                }
                // wait until work arrives or the worker stops
                synchronized (pool.lock) {
                    while (pool.tasks.size() == 0 && running) {
                        try {
                            // The wait is timed, so size changes and shutdown are noticed even
                            // without a notify. Interrupts are swallowed and the loop tests again.
                            pool.lock.wait(pool.timeout);
                        } catch (Exception ie) {
                        } // eat
                        if (pool.size == -1) {
                            // halt.
                            return;
                        }
                    }
                }
            } else {
                if (pool.resizable) {
                    synchronized (pool.threads) {
                        pool.idle--;
                        // No idle and room for growth thread size
                        if (pool.idle == 0
                                && pool.maxSize >= pool.size) {
                            pool.setThreadCount(pool.size + pool.spare);
                        }
                    }
                }
                // we have work, do it.
                startTime = Clock.getElapsed();
                runTask(task); // safely runs task handling faults.
                startTime = 0;
                if (pool.resizable) {
                    synchronized (pool.threads) {
                        pool.idle++;
                        // if we are idle and have spare then down size the
                        // pool.
                        if (pool.idle > (pool.spare * 3) 
                                && pool.size == pool.threads.size()) {
                            pool.setThreadCount(pool.size - pool.spare);
                        }
                    }
                }
            }
            // does the pool size need fixing?
            if (running) {
                // pause between tasks when configured
                boolean idleTimeout = (pool.keepAlive > 0) & (pickedUp > pool.tasks.size());

                if (idleTimeout) {
                    try {
                        Thread.sleep(pool.keepAlive);
                    } catch (Exception e) {
                    }
                }
                if (knownSize != pool.size && running) {
                    retire();
                    synchronized (pool.lock) {
                        // This wakes the waiting workers so they also see the size change.
                        pool.lock.notifyAll();
                    }
                    if (pool.size == pool.threads.size()) {
                        knownSize = pool.size;
                    }
                }
            }
        }
        // off pool and about to disappear, dec pool count.
        synchronized (pool.threads) {
            // This balances the idle++ in the constructor.
            pool.idle--;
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
            Logger.log(3, "ThreadPool: Task exception below : " + getName());
            // Log the problem
            Logger.log(3, ex);
        }
        try {
            // The task is requeued even when execute() threw.
            if (t.reQueue()) {
                pool.submit(t);
            }
            // spread across cpu usage
            if (pool.waitTime > 0) {
                try {
                    Thread.sleep(pool.waitTime);
                } catch (Exception ie) {
                }
            }
        } catch (Throwable ex) {
            // should never happen but paranoia check
            Logger.log(3, "ThreadPool: Task exception below : " + getName());
            Logger.log(3, ex);
        }
    }
} // End class PoolWorker
