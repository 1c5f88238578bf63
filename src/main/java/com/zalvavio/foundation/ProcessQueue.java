package com.zalvavio.foundation;

/**
 * Base queue that delivers each object straight to the callback on the caller's thread, with count
 * 0. Here size and count are always 0 and isBlocked is always false; watermarks are only stored.
 */
public class ProcessQueue
{
    private QueueCallback callback;
    protected int lowWatermark;
    protected int highWatermark;

    public ProcessQueue(QueueCallback callback,int lowWatermark, int highWatermark)
    {
        this.callback = callback;
        this.lowWatermark = lowWatermark;
        this.highWatermark = highWatermark;
    }

    public QueueCallback getCallback()
    {
        return callback;
    }
    public int size()
    {
        return 0;
    }

    public long getCount()
    {
        return 0;
    }

    public boolean isBlocked()
    {
        return false;
    }

    public void add(Object o)
    {
        add(o,true);
    }

    /**
     * The wakeUp flag has no effect here.
     */
    public void add(Object o, boolean wakeUp)
    {
        callback.deliverBatch(o,0);
    }

    public void stop()
    {
    }
    /**
     * Method getHighWatermark.
     * @return int
     */
    public int getHighWatermark()
    {
        return highWatermark;
    }

    /**
     * Method getLowWatermark.
     * @return int
     */
    public int getLowWatermark()
    {
        return lowWatermark;
    }
    /**
     * Method setHighWatermark.
     * @param highWatermark The highWatermark to set
     */
    public void setHighWatermark(int highWatermark)
    {
        this.highWatermark = highWatermark;
    }
    /**
     * Method setLowWatermark.
     * @param lowWatermark The lowWatermark to set
     */
    public void setLowWatermark(int lowWatermark)
    {
        this.lowWatermark = lowWatermark;
    }


}
