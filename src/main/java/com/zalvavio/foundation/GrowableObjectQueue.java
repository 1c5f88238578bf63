/*
 * FIFO queue over a CircularBuffer that starts at 10 slots or a given size and doubles its
 * capacity when full. The copy constructor builds from another queue's buffer, and remove and peek
 * pass straight to poll and peek.
 */
package com.zalvavio.foundation;

public class GrowableObjectQueue implements ObjectQueue
{
    private CircularBuffer buffer;

    public GrowableObjectQueue()
    {
        buffer = new CircularBuffer(10,false);
    }

    public GrowableObjectQueue(int size)
    {
        buffer = new CircularBuffer(size,false);
    }

    public GrowableObjectQueue(GrowableObjectQueue buff)
    {
        buffer = new CircularBuffer(buff.buffer);
    }

    public void add(Object obj)
    {
        try
        {
            // Doubling before the add, for example from 10 to 20, keeps a full buffer from
            // rejecting it. If add still throws, capacity doubles once more for a second try, and
            // a failure there leaves the object out of the queue.
            if ( buffer.getSize() == buffer.getCapacity() )
            {
                buffer.resize(buffer.getCapacity()*2);
            }
            buffer.add(obj);
        }
        catch(Exception e)
        {
            buffer.resize(buffer.getCapacity()*2);
            try
            {
                buffer.add(obj);
            }
            catch(Exception e2)
            {
            }
        }
    }

    public Object remove()
    {
        return buffer.poll();
    }

    public Object peek()
    {
        return buffer.peek();
    }

    public int size()
    {
        return buffer.getSize();
    }

}
