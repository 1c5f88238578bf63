/*
 * Array of objects from the MemoryManager pool whose filled slots are 0 to count - 1; it never
 * grows. Removal and insertion shift later elements so that run stays contiguous. The static
 * accessors at the end let BlockVector read the array and read or set the count directly.
 */
package com.zalvavio.foundation;

public class ObjectBuffer
{
    private Object [] elements;
    private int count;
    private final BlockVector pool;

    public ObjectBuffer(BlockVector blockVector, int initialCapacity)
    {
        pool = blockVector;
        count = 0;
        elements = MemoryManager.getInstance().allocateObjects(initialCapacity);
    }

    public boolean isFull()
    {
        return elements.length == count;
    }

    /**
     * Callers must check isFull first; at count equal to the array length the store throws
     * ArrayIndexOutOfBoundsException.
     */
    public void add(Object obj)
    {
        elements[count] = obj;
        count++;
    }

    public int size()
    {
        return count;
    }

    /**
     * Shifts later slots left by one: [a, b, c] with removeAt(0) becomes [b, c, null] with count
     * 2. The copy spans to the end of the array, not just to count.
     */
    public Object removeAt(int index)
    {
        Object obj = elements[index];
        if (index == count-1)
        {
            elements[index] = null;
            count--;
        }
        else
        {
            System.arraycopy(elements, index+1, elements, index, elements.length-index-1);
            count--;
            elements[count] = null;
        }
        return obj;
    }

    public boolean isEmpty()
    {
        return count == 0;
    }

    /**
     * get and set check the index only against the array length, not against count.
     */
    public Object get(int index)
    {
        return elements[index];
    }

    public Object set(Object obj, int index)
    {
        Object old = elements[index];
        elements[index] = obj;
        return old;
    }

    /**
     * Nulls every slot of the array, not just the first count, so no references are kept.
     */
    public void clear()
    {
        for(int i=0;i<elements.length;i++)
        {
            elements[i]=null;
        }
        count = 0;
    }

    /**
     * Calls obj.equals, so obj must not be null; only the first count slots are searched.
     */
    public int indexOf(Object obj)
    {
        for (int i = 0; i < count; i++)
        {
            if (obj.equals(elements[i]))
                return i;
        }
        return -1;
    }

    /**
     * With count 0 the index is -1 and the access throws.
     */
    public Object peekLast()
    {
        return elements[count-1];
    }

    /**
     * Shifts slots pos to count - 1 right by one: [a, b] with insertAt(x, 1) becomes [a, x, b]. It
     * needs count below the array length and pos from 0 to count.
     */
    public void insertAt(Object obj, int pos)
    {
        System.arraycopy(elements,pos,elements,pos +1,count-pos);
        elements[pos] = obj;
        count++;
    }

    public void validate()
    {
        for(int i=0;i<count;i++)
        {
            if ( elements[i] == null )
            {

            }
        }
        for(int i=count;i<elements.length;i++)
        {
            if ( elements[i] != null )
            {

            }
        }
    }

    /**
     * Static accessors that give BlockVector the buffer's internal state.
     */
    static Object[] elementsOf(ObjectBuffer aBuffer)
    {
        return aBuffer.elements;
    }

    static int setCount(ObjectBuffer aBuffer, int aCount)
    {
        return aBuffer.count = aCount;
    }

    static int countOf(ObjectBuffer aBuffer)
    {
        return aBuffer.count;
    }

}
