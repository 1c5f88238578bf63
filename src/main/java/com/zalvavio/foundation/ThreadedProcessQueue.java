/*
 * ProcessQueue that buffers items in an ObjectQueue for a daemon TaskThread started in the
 * constructor, with processLoop as the consuming loop. Producers call add, which raises onFull
 * once when the size reaches highWatermark and wakes the consumer through lock. processLoop waits
 * while the queue is empty, then passes the head and the current size to deliverBatch. takeNext
 * then removes the head and raises onDrain once the size falls to lowWatermark. A watermark of -1
 * turns that check off, and stop ends the loop.
 */
package com.zalvavio.foundation;

public class ThreadedProcessQueue extends ProcessQueue
{
    private ObjectQueue buffer;
    private QueueCallback callback;
    private boolean full = false;
    private boolean running = true;
    private TaskThread worker;
    private Object lock;
    /**
     * True from a notify until the consumer finds the queue empty again, so a burst of adds
     * triggers one notify rather than one per item.
     */
    private boolean signalled;


    public ThreadedProcessQueue(QueueCallback callback, ObjectQueue buffer,int lowWatermark, int highWatermark)
    {
        this(callback,buffer,lowWatermark,highWatermark,Thread.NORM_PRIORITY,"fProcessThreadedQueue");
    }

    public ThreadedProcessQueue(QueueCallback callback, ObjectQueue buffer,int lowWatermark, int highWatermark,String name)
    {
        this(callback,buffer,lowWatermark,highWatermark,Thread.NORM_PRIORITY,name);
    }
    public ThreadedProcessQueue(QueueCallback callback, ObjectQueue buffer,int lowWatermark, int highWatermark, int priority)
    {
        this(callback,buffer,lowWatermark,highWatermark,priority,"fProcessThreadedQueue");
    }
    public ThreadedProcessQueue(QueueCallback callback, ObjectQueue buffer,int lowWatermark, int highWatermark, int priority,String name)
    {
        super(callback,lowWatermark,highWatermark);
        this.buffer = buffer;
        this.callback = callback;

        worker = new TaskThread(this);
        worker.setPriority(priority);
        lock = new Object();
        signalled = false;
        worker.setDaemon(true);
        worker.setName(name);
        // The thread starts here, so the queue is live as soon as the constructor returns.
        worker.start();
    }
    public QueueCallback getCallback()
    {
        return callback;
    }

    public int size()
    {
        return buffer.size();
    }

    public long getCount()
    {
        return buffer.size();
    }

    public boolean isBlocked()
    {
        return full;
    }

    /**
     * Method setHighWatermark.
     * @param highWatermark The highWatermark to set
     */
    public void setHighWatermark(int highWatermark)
    {
        super.setHighWatermark(highWatermark);
    }

    /**
     * Method setLowWatermark.
     * @param lowWatermark The lowWatermark to set
     */
    public void setLowWatermark(int lowWatermark)
    {
        super.setLowWatermark(lowWatermark);
    }


    public void add(Object o)
    {
        add(o,true);
    }

    public void add(Object o,boolean wakeUp)
    {
        // Checked before the add: with highWatermark 10, onFull fires on the add that finds 10
        // items queued, making 11. It fires only once until takeNext clears full.
        if ( buffer.size() >= highWatermark && highWatermark != -1 && !full)
        {
            full = true;
            callback.onFull();
        }

        synchronized(lock)
        {
            buffer.add(o);
            // An add with wakeUp false sends no notify; the consumer still sees the item when its
            // 100 ms wait times out.
            if ( !signalled && wakeUp)
            {
                signalled = true;
                lock.notify();
            }
        }
    }
    /**
     * Only clears the flag; the loop exits after its current wait or delivery, and the thread is
     * not interrupted.
     */
    public void stop()
    {
        running = false;
    }
    public void processLoop()
    {
        while(running)
        {
            synchronized(lock)
            {
                // The timed wait ends even without a notify, so running is rechecked; clearing
                // signalled lets the next add notify again.
                while(size() == 0 && running)
                {
                    signalled = false;
                    try
                    {
                        lock.wait(100);
                    }
                    catch(Exception e) {}
                }
            }

            int sz = 0;
            // deliverBatch gets the head without removing it plus the current size, and the item
            // is removed only after the callback returns. Three queued items give calls with sizes
            // 3, 2 and 1.
            while(size() != 0 && running)
            {
                sz = size();
                callback.deliverBatch(buffer.peek(),sz);
                takeNext();
            }
        }
    }

    private Object takeNext()
    {

        // Checked before removal: with lowWatermark 5 and 5 items queued, onDrain fires and the
        // removal leaves 4.
        if ( full && buffer.size() <= lowWatermark && lowWatermark != -1)
        {
            if ( full )
            {
                full = false;
                callback.onDrain();
            }
        }

        return buffer.remove();
    }
}
