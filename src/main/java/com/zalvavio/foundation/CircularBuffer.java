package com.zalvavio.foundation;

/**
 * A CircularBuffer is a bounded ring buffer with a tail and a head. Elements are
 * stored in a fixed array whose indices wrap around. When overwriting is allowed,
 * adding to a full buffer drops the element at the head to make room.
 * 
 */
public class CircularBuffer {
	/**
	 * A slot is empty exactly when it holds null. isFull, peek and poll all test for null, so a
	 * stored null reads as an empty slot.
	 */
	private Object[] elements;
	private int tail;
	private int head;
    private int size;
	private boolean overwriteAllowed;
	
	/** 
	 * Constructs a CircularBuffer with the specified capacity
	 */
	public CircularBuffer(int length) {
        this(length, true);        
	}
    
    /** 
     * Constructs a CircularBuffer with the specified capacity and using a flag to indicate
     * if ring buffer operation is allowed or not.
     */
    public CircularBuffer(int length, boolean allowOverwrite) {
        elements = new Object[length];
        tail = 0;
        head = 0;
        size= 0;        
        overwriteAllowed = allowOverwrite;
        clear();
    }
	
	/**
	 * Copy constructor
	 */
	public CircularBuffer(CircularBuffer cb) {
        elements = new Object[cb.elements.length];
        tail = cb.tail;
        head = cb.head;
        size = cb.size;
        overwriteAllowed = cb.overwriteAllowed;
        // Only the array is new; both buffers then refer to the same element objects.
        System.arraycopy(cb.elements, 0, elements, 0, elements.length);;
    }

	public boolean getOverwriteAllowed()
	{
		return overwriteAllowed;
	}
    
    /**
     * Resizes the underlying array to the supplied size. All elements in the old array are
     * retained unless the size is smaller, in which case the oldest elements are lost.
     */
    public synchronized void resize(int newSize) {
        // resized allows overwrite, so shrinking keeps the newest elements, e.g. five elements resized
        // to 3 keeps the last three.
        CircularBuffer resized= new CircularBuffer(newSize);
        
        try {
            // poll lowers size for each element it takes, which ends this loop.
            while (size != 0) {
                resized.add(poll());
            }
        
            elements= resized.elements;
            tail = resized.tail;
            head = resized.head;
            size = resized.size;
        } catch (Exception ignore) {
        }
    }
		
	/** 
	 * Add an element to the end of the buffer. If this element would overlap a non-null element
	 * then the head of the buffer is popped to make some room, unless overwriting is disabled,
	 * in which case an Exception is thrown.
	 */
	public synchronized void add(Object o) throws Exception
	{
		// The tail slot is occupied only once tail has wrapped round onto head, i.e. the buffer is
		// full.
		if (elements[tail] != null && !overwriteAllowed) {
		    throw new Exception("Overwrite disabled");
		}
		// Drops the oldest element by moving head past it before the tail slot is reused.
		if (elements[tail] != null && tail == head)
		{	
			elements[head]=null;
			head++;
			if (head==elements.length)
				head=0;
			size--;
		}
		elements[tail] = o;
		tail++;
        size++;
		if (tail==elements.length)
			tail=0;
	}

	/** Returns true if the next add will require making room.
	 */
	public synchronized boolean isFull()
	{
		// True only when tail has wrapped onto an occupied head slot.
		return (elements[tail] != null);
	}
	
	
	/** Returns the capacity of this CircularBuffer
	 */
	public int getCapacity()
	{
		return elements.length;
	}

    /** Returns the actual size of this CircularBuffer
     */
    public int getSize() {
        return size;
    }
	
	/**
	 * Get the first element in this buffer without removing it.
	 */
	public synchronized Object peek()
	{
		return (elements[head]); // May be null
	}

	/**
	 * Get the first element in this buffer and remove it.  returns null if no data is available,
	 * ie. the buffer is empty.
	 */
	public synchronized Object poll()
	{
		Object rVal=null;
		
		if (elements[head] != null)
		{
			rVal=elements[head];
			elements[head]=null;
			head++;
			if (head==elements.length)
				head=0;
			size--;
		}
		return rVal;
	}
	
	/* Clears all slots and resets head and tail */
	public void clear()
	{
        for (int count=0; count < elements.length; count++)
            elements[count] = null;	     
		head=0;
		tail=0;
		size=0;
	}
}
