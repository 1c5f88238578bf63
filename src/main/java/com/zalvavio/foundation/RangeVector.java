/*
 * Vector that can remove, or copy out and remove, an inclusive block of elements. It works
 * directly on Vector's protected elementData and elementCount.
 */
package com.zalvavio.foundation;

import java.util.Vector;

public class RangeVector extends Vector implements ObjectVector
{
	public RangeVector()
	{
		super();
	}

	public RangeVector(int initialSize)
	{
		super(initialSize);

	}

	public RangeVector(Vector s)
	{
		int counter = 0;

		while (counter < s.size())
		{
			this.addElement(s.elementAt(counter));
			counter++;
		}
	}

	/**
	 * Always returns true, since addElement only appends.
	 */
	public boolean add(Object o)
	{
		super.addElement(o);

		return true;
	}

	public void removeRange(int start, int end)
	{

		// Both ends are inclusive indexes; if either is out of range, nothing happens. Example:
		// for size 5, removeRange(1,2) gives entries 2, moves elements 3 and 4 down to 1 and 2,
		// and leaves the size at 3.
		if (!(start >= 0 & start < this.size() & end >= 0 & end < this.size()))
		{
			return;
		}

		//Calculate new size and assign
		int entries = (this.elementCount - (end + 1));

		System.arraycopy(
			elementData,
			(end + 1),
			elementData,
			start,
			entries);

		elementCount = start + entries;

		// Nulling the vacated slots drops the references so that the removed objects can be
		// collected.
		for (int loop = start + entries; loop < elementData.length; loop++)
		{
			elementData[loop] = null;
		}

		elementCount = start + entries;
	}

	public Object[] getRange(int start, int end)
	{
		Object[] result = null;

		if (!(start >= 0 & start < this.size() & end >= 0 & end < this.size()))
		{
			return result;
		}

		// Returns end minus start plus one elements, e.g. 2 for (1,2), and removes them. It
		// returns null when either index is out of range.
		result = new Object[end - start + 1];

		System.arraycopy(this.elementData, start, result, 0, result.length);
		this.removeRange(start, end);

		return result;
	}

	public Object[] toArray()
	{
		Object[] temp = new Object[this.size()];

		for(int loop=0;loop< this.size();loop++)
		{
			temp[loop] = this.elementAt(loop);
		}
		return temp;
	}

	public Object remove(int index)
	{
		Object temp = super.elementAt(index);
		super.removeElementAt(index);
		return temp;
	}

	public boolean remove(Object o)
	{
		return super.removeElement(o);
	}

}
