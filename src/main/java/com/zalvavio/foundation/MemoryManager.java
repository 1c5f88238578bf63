/*
 * Runs as a singleton scheduled task that watches heap usage and asks registered Measurable
 * consumers to give memory back. Each execute refreshes the free and heap figures and compares
 * free memory with the soft and hard limits. It then calls reclaimMemory, forced or not, bumps
 * cycleCount and notifies observers with NORMAL_EVENT. allocateBytes and allocateObjects retry
 * failed allocations by setting gcPending and waiting in awaitRelease for the next cycle, so those
 * waits end early only while the task keeps running.
 */
package com.zalvavio.foundation;

import com.zalvavio.foundation.base.AppEnvironment;
import com.zalvavio.foundation.base.Clock;
import com.zalvavio.foundation.utils.fEnvironment;

public class MemoryManager extends ScheduledTask
{
    /**
     * Observer arguments: NORMAL_EVENT after each execute cycle, ALERT_EVENT after every
     * handleOutOfMemory call.
     */
    public static final Long NORMAL_EVENT = new Long(0L);
    public static final Long ALERT_EVENT = new Long(1L);
    private long heapSize;
    private long freeMemory;
    private long lastCheck;
    private Runtime runtime;
    private long configuredMax;
    private RangeVector consumers;
    /**
     * Set once in the constructor from the heap size: 0 under 16 MiB, 1 under 64 MiB, 2 otherwise.
     */
    private int level;
    /**
     * Set by awaitRelease; cleared by execute after a reclaim attempt in a cycle where neither
     * limit was crossed.
     */
    private boolean gcPending = false;
    /**
     * Advanced at the end of every execute; awaitRelease treats any change as proof that a cycle
     * has run.
     */
    private long cycleCount;
    /**
     * Counts allocations since the last execute, which resets it; a cycle that finds it at zero
     * counts as idle.
     */
    private long allocCount;
    /**
     * Counts idle cycles; busy cycles do not reset it. Only reaching 600, which triggers a garbage
     * collection, resets it.
     */
    private int idleCycles;
    private long lastCleanup;
    private long requestCount;
    private long lastOomReport;
    public static final int LEVEL_NORMAL = 0;
    public static final int LEVEL_WARN = 1;
    public static final int LEVEL_CRITICAL = 2;
    /**
     * Milliseconds between executions, as returned by reSchedule; it is static, so a change
     * applies to the singleton's next delay.
     */
    private static int checkInterval = 10000;
    private long softLimit;
    private long hardLimit;
    private static final int SMALL_HEAP_LIMIT = 16777216;
    private static final int MEDIUM_HEAP_LIMIT = 67108864;
    private static final int MAX_ALLOC_RETRIES = 3;
    private static MemoryManager instance = null;

    /**
     * Single-thread pool handed to the ScheduledTask base class.
     */
    private static ThreadPool pool = new ThreadPool("MemoryManagement", 1);

    /**
     * Fractions of heapSize that refreshStats turns into softLimit and hardLimit; for a 1000 MB
     * heap the defaults give 850 MB and 950 MB.
     */
    private float softRatio = 0.85F;
    private float hardRatio = 0.95F;

    public static synchronized MemoryManager getInstance()
    {
        if (instance == null)
        {
            instance = new MemoryManager();
        }
        return instance;
    }

    public void addConsumer(Measurable aConsumer)
    {
        this.consumers.add(aConsumer);
    }

    public void removeConsumer(Measurable aConsumer)
    {
        this.consumers.remove(aConsumer);
    }

    public int getLevel()
    {
        return this.level;
    }

    public long getRequestCount()
    {
        return this.requestCount;
    }

    public long getMaxMemory()
    {
        return this.heapSize;
    }

    /**
     * Blocks the caller in 10 ms sleeps until execute finishes a cycle. Every 100 sleeps, about
     * one second, it logs and asks for finalization and garbage collection. After ten such rounds,
     * about ten seconds, it returns even if no cycle has run. Interrupts are swallowed and the
     * wait goes on.
     */
    public void awaitRelease()
    {
        this.requestCount += 1L;

        long startCycle = this.cycleCount;

        // Makes the next execute attempt a reclaim even when usage is under both limits.
        this.gcPending = true;

        int sleep = 0;
        int totalSleep = 0;
        while (startCycle == this.cycleCount)
        {
            try
            {
                Thread.sleep(10L);
                sleep++;

                if (sleep == 100)
                {
                    totalSleep++;
                    sleep = 0;

                    Logger.log(Logger.FAILURE, "MemoryManager: Request for memory has been delayed. Requesting manual memory clean up");
                    System.runFinalization();
                    System.gc();
                }

                if (totalSleep == 10)
                {
                    Logger.log(Logger.FAILURE, "MemoryManager: Exceeded 5 second delay waiting on memory manager to release memory");
                    return;
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Tries the allocation up to MAX_ALLOC_RETRIES times and waits for a memory cycle after each
     * OutOfMemoryError. After the third failure it runs handleOutOfMemory, which sleeps one
     * second, reports through AppEnvironment, and throws a new OutOfMemoryError. Other throwables,
     * such as NegativeArraySizeException for a negative size, are not caught.
     */
    public byte[] allocateBytes(int aSize)
    {
        byte[] buffer = null;

        int retries = 0;

        this.allocCount += 1L;
        while ((buffer == null) && (retries < MAX_ALLOC_RETRIES))
        {
            try
            {
                buffer = new byte[aSize];
            }
            catch (OutOfMemoryError e)
            {
                retries++;
                awaitRelease();
            }
        }
        if (buffer == null)
        {
            handleOutOfMemory(null);
            AppEnvironment.getInstance().error("MemoryManager : Failed to allocate buffer of size " + aSize);
            throw new OutOfMemoryError("Failed to allocate buffer of size " + aSize);
        }
        return buffer;
    }

    /**
     * Uses the same retry and failure path as allocateBytes, for an Object array of aSize null
     * slots.
     */
    public Object[] allocateObjects(int aSize)
    {
        Object[] buffer = null;

        int retries = 0;

        this.allocCount += 1L;
        while ((buffer == null) && (retries < MAX_ALLOC_RETRIES))
        {
            try
            {
                buffer = new Object[aSize];
            }
            catch (OutOfMemoryError e)
            {
                retries++;
                awaitRelease();
            }
        }
        if (buffer == null)
        {
            handleOutOfMemory(null);
            AppEnvironment.getInstance().error("MemoryManager : Failed to allocate buffer of size " + aSize);
            throw new OutOfMemoryError("Failed to allocate buffer of size " + aSize);
        }

        return buffer;
    }

    public long getFreeMemory() {
        return this.freeMemory;
    }

    /**
     * Order matters: stats are read before the level is chosen, and consumers is created before
     * the task is scheduled, because execute and handleOutOfMemory iterate over it.
     */
    private MemoryManager()
    {
        super(pool);

        this.configuredMax = 0;

        this.cycleCount = 0L;
        this.allocCount = 0;

        this.idleCycles = 0;
        this.lastCleanup = 0;
        this.requestCount = 0;

        this.lastOomReport = 0L;

        // Outside an applet, the MaxMemory system property can fix the heap size used in every
        // calculation. If it is absent or does not parse, configuredMax stays 0 and the runtime's
        // total memory is used.
        if (fEnvironment.isAnApplet() == false)
        {
            String fixedHeap = System.getProperty("MaxMemory");
            if (fixedHeap != null)
                try
                {
                    fixedHeap = fixedHeap.trim();

                    boolean isMB = false;
                    boolean isKB = false;
                    // Only the text before the first M, m, K or k is parsed and then scaled:
                    // "512M" gives 536870912 bytes and "2048k" gives 2097152. With no suffix, the
                    // number is taken as bytes.
                    if (fixedHeap.indexOf("M") != -1)
                    {
                        fixedHeap = fixedHeap.substring(0, fixedHeap.indexOf("M"));
                        isMB = true;
                    }
                    else if (fixedHeap.indexOf("m") != -1)
                    {
                        fixedHeap = fixedHeap.substring(0, fixedHeap.indexOf("m"));
                        isMB = true;
                    }
                    else if (fixedHeap.indexOf("K") != -1)
                    {
                        isKB = true;
                        fixedHeap = fixedHeap.substring(0, fixedHeap.indexOf("K"));
                    }
                    else if (fixedHeap.indexOf("k") != -1)
                    {
                        isKB = true;
                        fixedHeap = fixedHeap.substring(0, fixedHeap.indexOf("k"));
                    }

                    this.configuredMax = Long.parseLong(fixedHeap);

                    if (isMB == true)
                        this.configuredMax = (this.configuredMax * 1024L * 1024L);
                    if (isKB == true)
                        this.configuredMax *= 1024L;
                }
                catch (Exception e)
                {
                }
        }

        this.lastCheck = Clock.getElapsed();
        this.runtime = Runtime.getRuntime();

        refreshStats();

        this.lastCleanup = com.zalvavio.foundation.base.Clock.getElapsed();

        if (this.heapSize < SMALL_HEAP_LIMIT)
        {
            this.level = 0;
        }
        else if (this.heapSize < MEDIUM_HEAP_LIMIT)
        {
            this.level = 1;
        }
        else
        {
            this.level = 2;
        }

        this.consumers = new RangeVector();

        // The first execute runs 100 ms after construction.
        TaskScheduler.getInstance().scheduleAfter(this, 100L);
    }

    public float getSoftRatio() {
        return this.softRatio;
    }

    public float getHardRatio() {
        return this.hardRatio;
    }

    /**
     * The limits are recomputed at once, so the next execute uses the new ratio.
     */
    public void setSoftRatio(float aRatio) {
        this.softRatio = aRatio;
        refreshStats();
    }

    public void setHardRatio(float aRatio) {
        this.hardRatio = aRatio;
        refreshStats();
    }

    public static int getCheckInterval()
    {
        return checkInterval;
    }

    public static void setCheckInterval(int checkInterval) {
        MemoryManager.checkInterval = checkInterval;
    }

    public long reSchedule()
    {
        return checkInterval;
    }

    /**
     * Refreshes stats, then uses integer division: heap 200,000,000 and free 50,000,000 give
     * 50,000,000 / 2,000,000 = 25, so 75 is returned.
     */
    public long getUsagePercent()
    {
        refreshStats();
        long percentage = this.freeMemory / (this.heapSize / 100L);

        percentage = 100L - percentage;

        return percentage;
    }

    public long getSoftLimit()
    {
        return this.softLimit;
    }

    public long getHardLimit() {
        return this.hardLimit;
    }

    /**
     * totalMemory is the heap currently reserved, not the most the JVM may grow to. With
     * configuredMax 512 MiB, total 256 MiB and free 56 MiB, used is 200 MiB, so heapSize becomes
     * 512 MiB and freeMemory 312 MiB.
     */
    private void refreshStats() {
        long free = this.runtime.freeMemory();
        long max = this.runtime.totalMemory();

        // A configured maximum above the current heap is treated as the heap size
        if (this.configuredMax > max)
        {
            long used = max - free;

            this.heapSize = this.configuredMax;
            this.freeMemory = (this.heapSize - used);
        }
        else
        {
            this.heapSize = max;
            this.freeMemory = free;
        }

        this.softLimit = ((long)(this.heapSize * this.softRatio));
        this.hardLimit = ((long)(this.heapSize * this.hardRatio));
    }

    /**
     * Produces a full report at most once every 10 s, tracked by lastOomReport; calls in between
     * only log and run a garbage collection. Either way, observers get ALERT_EVENT and the calling
     * thread then sleeps one second. aException may be null, which is what the allocation helpers
     * pass.
     */
    public void handleOutOfMemory(Throwable aException)
    {
        if (this.lastOomReport + 10000L < Clock.getElapsed())
        {
            this.lastOomReport = Clock.getElapsed();

            if (aException != null)
                Logger.log(Logger.AUDIT, aException);

            log(Logger.AUDIT, "Out Of Memory Exception has been raised by the JVM, will attempt to produce memory analysis");
            log(Logger.AUDIT, "Thread name which raised exception : " + Thread.currentThread().getName());
            log(Logger.AUDIT, "Current number of threads          : " + Thread.activeCount());
            log(Logger.AUDIT, "Current Memory usage : " + getUsagePercent() + "%");
            log(Logger.AUDIT, "Current Heap Size    : " + this.runtime.totalMemory());
            log(Logger.AUDIT, "Current Free Size    : " + this.runtime.freeMemory());
            log(Logger.AUDIT, "Requesting Garbage Collection");

            this.runtime.gc();

            // A forced reclaim at the hard limit lets consumers release memory before usage is
            // reported again.
            reclaimMemory(this.hardLimit, true);

            this.runtime.gc();

            log(Logger.AUDIT, "Current Memory usage : " + getUsagePercent() + "%");
            log(Logger.AUDIT, "Current Heap Size    : " + this.runtime.totalMemory());
            log(Logger.AUDIT, "Current Free Size    : " + this.runtime.freeMemory());
            log(Logger.AUDIT, "Scanning Memory users with a threshold of " + 1048576);

            // Lists each consumer whose getTimestamp() value exceeds 1048576, printing that value.
            for (int i = 0; i < this.consumers.size(); i++)
            {
                Measurable consumer = (Measurable)this.consumers.elementAt(i);
                if (consumer.getTimestamp() <= 1048576L) continue;
                log(Logger.AUDIT, "  " + consumer.getName() + " is currently using " + consumer.getTimestamp());
            }
        }
        else
        {
            log(Logger.AUDIT, "Requesting Garbage Collection");
            this.runtime.gc();
        }

        setChanged();
        notifyObservers(ALERT_EVENT);
        try {
            Thread.sleep(1000L);
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Writes nothing while no consumers are registered.
     */
    private void log(int aLevel, String aMessage) {
        if ((this.consumers.size() > 0) && (Logger.isLoggable(aLevel)))
            Logger.defaultLogger.writeEntry(aLevel, "MemoryManager: " + aMessage);
    }

    /**
     * Free memory below heapSize minus hardLimit means usage is above hardRatio. With a 1000 MB
     * heap and the default ratios, under 50 MB free takes the forced branch and under 150 MB free
     * the unforced one. In either branch, log lines are limited to one per 10 s through
     * lastCleanup.
     */
    public void execute()
    {
        refreshStats();
        boolean triggerGc = false;
        long before = this.freeMemory;
        if (this.freeMemory < this.heapSize - this.hardLimit)
        {
            triggerGc = true;

            reclaimMemory(this.hardLimit, true);

            if (this.lastCleanup + 10000L < Clock.getElapsed())
            {
                this.lastCleanup = Clock.getElapsed();

                refreshStats();

                log(Logger.AUDIT, "Memory usage exceeds " + this.hardRatio * 100.0D + "%, Free memory before = " + before + ", After = " + this.freeMemory);
            }
        }
        else if (this.freeMemory < this.heapSize - this.softLimit)
        {
            triggerGc = true;

            reclaimMemory(this.softLimit, false);

            if (this.lastCleanup + 10000L < Clock.getElapsed())
            {
                this.lastCleanup = Clock.getElapsed();

                refreshStats();

                log(Logger.LOG, "Memory usage exceeds " + this.softRatio * 100.0D + "%, Free memory before = " + before + ", After = " + this.freeMemory);
            }
        }

        // A pending request from awaitRelease is served only when no limit branch has already
        // reclaimed. A forced attempt follows a failed unforced one, but it gets past its 100 ms
        // throttle only if the unforced call returned early without updating lastCheck.
        if ((this.gcPending == true) && (triggerGc == false))
        {
            if (reclaimMemory(this.softLimit, false) == false)
            {
                reclaimMemory(this.softLimit, true);
            }

            this.gcPending = false;
        }

        if (this.allocCount == 0)
        {
            this.idleCycles += 1;
            if (this.idleCycles == 600)
            {
                this.runtime.gc();

                refreshStats();
                log(Logger.INFORMATIVE, "Calling Garbage Collection request, Before " + before + ", After " + this.freeMemory);
                this.idleCycles = 0;
            }
        }
        else
        {
            this.allocCount = 0L;
        }

        // This must come after the reclaim steps, because waiters in awaitRelease resume as soon
        // as the value changes.
        this.cycleCount += 1L;

        setChanged();
        notifyObservers(NORMAL_EVENT);
    }

    /**
     * Throttled by lastCheck, which forced and unforced calls share. An unforced call within 5 s
     * of the last check, or a forced call within 100 ms, returns false at once without collecting.
     * For example, with lastCheck 1000, a forced call at 1050 gives 1100 > 1050, so it returns
     * false.
     */
    public boolean reclaimMemory(long aLimit, boolean aForceClaim)
    {
        long now = Clock.getElapsed();

        long wait = 5000L;
        if (aForceClaim)
        {
            wait = 100L;
        }
        if (this.lastCheck + wait > now)
        {
            return false;
        }
        this.lastCheck = now;

        this.runtime.gc();

        // Consumers are asked through getCount(aForceClaim) only when the memory in use stays over
        // the usage limit aLimit after GC. The result is true only if usage is then under aLimit.
        if (this.runtime.totalMemory() - this.runtime.freeMemory() > aLimit)
        {
            for (int i = 0; i < this.consumers.size(); i++)
            {
                ((Measurable)this.consumers.elementAt(i)).getCount(aForceClaim);
            }

            this.runtime.gc();
        }

        return this.runtime.totalMemory() - this.runtime.freeMemory() < aLimit;
    }
}
