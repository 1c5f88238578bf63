package com.zalvavio.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvavio.foundation.base.Clock;
import com.zalvavio.foundation.base.MonitorRunner;
import com.zalvavio.foundation.base.Monitorable;
import com.zalvavio.foundation.base.Status;
import com.zalvavio.foundation.base.TimeListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The TaskScheduler runs a ScheduledTask again after each delay it asks for until it answers -1,
 * and a cancelled task does not run again; a ThreadPool runs every task submitted to it. A
 * Monitorable or TimeListener that throws does not keep the next one from its turn.
 */
public class SchedulingTest
{
    /** Counts its runs and asks to run again after delay until it has run limit times. */
    private static class Repeating extends ScheduledTask
    {
        final AtomicInteger runs = new AtomicInteger();
        final long delay;
        final int limit;

        Repeating(long delay, int limit)
        {
            this.delay = delay;
            this.limit = limit;
        }

        public void execute()
        {
            runs.incrementAndGet();
        }

        public long reSchedule()
        {
            return runs.get() < limit ? delay : -1;
        }
    }

    @Test
    public void repeatsUntilMinusOneAndCancelStops() throws Exception
    {
        TaskScheduler scheduler = TaskScheduler.getInstance();
        Repeating three = new Repeating(20, 3);
        Repeating endless = new Repeating(300, Integer.MAX_VALUE);
        scheduler.scheduleAfter(three, 10);
        scheduler.scheduleAfter(endless, 10);

        waitFor(() -> endless.runs.get() == 1 && scheduler.containsTask(endless));
        scheduler.cancel(endless);
        waitFor(() -> three.runs.get() == 3);
        Thread.sleep(600);

        assertEquals(3, three.runs.get());
        assertEquals(1, endless.runs.get());
        assertFalse(scheduler.containsTask(three));
        assertFalse(scheduler.containsTask(endless));
    }

    @Test
    public void threadPoolRunsSubmittedTasks() throws Exception
    {
        ThreadPool pool = new ThreadPool("test-pool", 2);
        CountDownLatch done = new CountDownLatch(10);
        for (int i = 0; i < 10; i++)
        {
            pool.submit(new Schedulable()
            {
                public boolean reQueue()
                {
                    return false;
                }

                public void execute()
                {
                    done.countDown();
                }
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(2, pool.getThreadCount());
        pool.shutdown();
    }

    /** Never OK, so the MonitorRunner executes it on each pass. */
    private static Monitorable failing(Runnable step)
    {
        return new Monitorable()
        {
            public Status getStatus()
            {
                return Status.FAIL;
            }

            public void execute()
            {
                step.run();
            }
        };
    }

    @Test
    public void monitorRunnerExecutesTheMonitorableAfterOneThatThrows() throws Exception
    {
        CountDownLatch executed = new CountDownLatch(1);
        Monitorable thrower = failing(() -> { throw new IllegalStateException("boom"); });
        Monitorable next = failing(executed::countDown);
        MonitorRunner.getInstance().register(thrower);
        MonitorRunner.getInstance().register(next);
        try
        {
            // The runner waits a minute between passes; an interrupt starts the next pass at once.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().equals("Monitor Thread"))
                    t.interrupt();
            assertTrue(executed.await(10, TimeUnit.SECONDS));
        }
        finally
        {
            MonitorRunner.getInstance().unregister(thrower);
            MonitorRunner.getInstance().unregister(next);
        }
    }

    @Test
    public void clockTicksTheListenerAfterOneThatThrows() throws Exception
    {
        CountDownLatch ticked = new CountDownLatch(1);
        TimeListener thrower = time -> { throw new IllegalStateException("boom"); };
        TimeListener next = time -> ticked.countDown();
        Clock.addListener(thrower);
        Clock.addListener(next);
        try
        {
            // The listeners are called once each wall-clock minute.
            assertTrue(ticked.await(75, TimeUnit.SECONDS));
        }
        finally
        {
            Clock.removeListener(thrower);
            Clock.removeListener(next);
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean())
        {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(5);
        }
    }
}
