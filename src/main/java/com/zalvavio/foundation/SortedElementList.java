/*
 * Keeps Keyed elements in ascending order inside an ObjectVector and finds them with a hybrid
 * search: ranges of five or more are halved around their midpoint, and smaller ranges are scanned
 * linearly. Order and matching come only from each element's lessThan and equals, reduced to -1, 0
 * or 1 by compareElement and compareKey. Insertion goes through insertSorted, which shortcuts the
 * two ends and otherwise asks searchInsertRange for a slot, handing equal elements to the
 * duplicate listener or rejecting them. merge brings this list into line with another sorted list,
 * reporting kept, removed and added elements to a TaskListener.
 */
package com.zalvavio.foundation;

import java.util.Enumeration;

public class SortedElementList
{

  private ObjectVector elements = null;
  /**
   * When set, it receives both the stored and the incoming element on an equal insert, and that
   * insert is skipped; when null, such an insert throws.
   */
  private PairListener duplicateListener = null;

  public SortedElementList()
  {
    elements = new RangeVector();
  }

  public SortedElementList(int aSize)
  {
    elements = new BlockVector(aSize);
  }

  public SortedElementList(ObjectVector vec)
  {
    // The given vector is kept by reference, not copied, so it must already be sorted, and changes
    // made through either handle are seen by both.
    elements = vec;
  }

  public PairListener getDuplicateListener()
  {
    return (duplicateListener);
  }

  public void setDuplicateListener(PairListener aListener)
  {
    duplicateListener = aListener;
  }

  public Enumeration enumerate()
  {
    return (new ObjectVectorEnumeration(elements));
  }

  /**
   * Uses the vector's own indexOf rather than the sorted search.
   */
  public int indexOfElement(Object anElement)
  {
    return (elements.indexOf(anElement));
  }

  public synchronized void trimToSize()
  {
    elements.trimToSize();
  }

  public synchronized void insertSorted(Keyed aKeyed) throws Exception
  {
    if (size() > 0)
    {
      // An element below the first is put at index 0 without any duplicate test, and one above the
      // last is appended, so both ends skip the search.
      if (aKeyed.lessThan( (Keyed) elementAt(0)))
      {
        elements.insertElementAt(aKeyed, 0);
        return;
      }
      if ( ( (Keyed) elements.lastElement()).lessThan(aKeyed))
      {
        append(aKeyed);
        return;
      }
    }
    // Example: with keys 10, 20, 30 a new 25 passes both end checks, the three-element range is
    // scanned linearly, 10 and 20 compare as -1 and 30 as 1, so off is 2 and the list becomes 10,
    // 20, 25, 30.
    int off = findInsertIndex(aKeyed);
    // A -1 means the duplicate listener was told and the element is dropped; without a listener
    // the search throws instead.
    if (off >= 0) // negative means duplicate
    {
      elements.insertElementAt(aKeyed, off);
    }
  }

  public synchronized void append(Keyed aKeyed) throws Exception
  {
    addElement(aKeyed, true);
  }

  public synchronized void addElement(Keyed aKeyed, boolean checking) throws
      Exception
  {
    // Unchecked adds and the first element skip the order test; checked adds need the last element
    // to be strictly less than the new one, so an equal element is rejected too.
    if (!checking || elements.size() == 0)
    {
      elements.addElement(aKeyed);
    }
    else
    {
      if ( ( (Keyed) elements.lastElement()).lessThan(aKeyed))
      {
        elements.addElement(aKeyed);
      }
      else
      {
        throw new Exception("Elements not in order");
      }
    }
  }

  public synchronized void removeRange(int from, int to)
  {
    elements.removeRange(from,to);
  }

  public synchronized Object findElement(Object aSearchObject)
  {

    return (getElement(aSearchObject));

  }

  public synchronized Object findByKey(long aSearchKey)
  {

    return (getByKey(aSearchKey));

  }

  public synchronized int indexOfKey(long aSearchKey)
  {

    return (searchKey(aSearchKey));

  }

  public synchronized int searchIndex(Object aSearchObject)
  {

    return (searchObject(aSearchObject));

  }

  /**
   * Returns the element matching the given object.
   *
   * @return the Object or null
   */

  public synchronized Object getElement(Object aSearchObject)
  {

    // searchObject gives -1 for a miss, so a miss returns null rather than throwing.
    int off = searchObject(aSearchObject);
    if (off != -1)
    {
      return (elements.elementAt(off));
    }
    return (null);
  }

  public synchronized Object getByKey(long aSearchKey)
  {

    int off = searchKey(aSearchKey);
    if (off != -1)
    {
      return (elements.elementAt(off));
    }
    return (null);
  }

  public synchronized Object removeAt(int off)
  {
    return (elements.remove(off));
  }

  /**
   * Locates the element with the sorted search, then removes it at that index; it returns the
   * removed element, or null when nothing matches.
   */
  public synchronized Object removeElement(Object aSearchObject)
  {
    int off = searchObject(aSearchObject);
    if (off != -1)
    {
      return (removeAt(off));
    }
    return (null);
  }

  public synchronized Object removeByKey(long aSearchKey)
  {
    int off = searchKey(aSearchKey);
    if (off != -1)
    {
      return (removeAt(off));
    }
    return (null);
  }

  public synchronized void clear()
  {
    elements.removeAllElements();
  }

  /**
   * Returns an object at a given index.
   *
   * @param anIndex The index of the object to be accessed
   * @return the Object .
   */

  public synchronized Object elementAt(int anIndex)
  {
    return (elements.elementAt(anIndex));
  }

  /**
   * Returns the no of elements in this list.
   *
   * @return the int - no of objects
   */

  public synchronized int size()
  {
    return (elements.size());
  }

  public synchronized Object[] getRange(int from, int to)
  {

    return (elements.getRange(from, to));

  }

  private int findInsertIndex(Keyed aKeyed) throws Exception
  {
    int out = 0;

    if (elements.size() > 1)
    {
      out = searchInsertRange(aKeyed, 0, elements.size());
    }
    else if (elements.size() == 1) //catches size 1
    {
      // A single element is only tested for equality, and every other outcome returns 0;
      // insertSorted has already sent elements below the first or above the last through its end
      // shortcuts.
      Keyed first = (Keyed) elements.elementAt(0);
      if (compareElement(first, aKeyed) == 0) //duplicate
      {
        if (duplicateListener != null)
        {
          duplicateListener.onPair(first, aKeyed);
          return ( -1); // no insert
        }
        else
        {
          throw new Exception("Duplicates not allowed");
        }
      }
    }
    return (out);
  }

  /**
   * Returns the first index whose key is not below aKey, or the list size if every key is below
   * it; with fewer than two elements it returns 0 without comparing.
   */
  public int findKeyInsertion(long aKey) throws Exception
  {
    int out = 0;

    if (elements.size() > 1)
    {
      out = searchKeyRangeFirst(aKey, 0, elements.size());
    }
    return (out);
  }

  private int searchKeyRangeFirst(long aKey, int from, int to) throws Exception
  {

    // Example: keys 10, 20, 30 with aKey 15 give -1 at index 0 and 1 at index 1, so 1 is returned;
    // aKey 35 runs off the end and returns to, here 3.
    if ( (to - from) < 5) //almost leaf - linear search
    {
      for (int i = from; i < to; i++)
      {
        Keyed k = (Keyed) elements.elementAt(i);
        switch (compareKey(k, aKey))
        {
          case 0:
          case 1:
            return (i);
          default:
            break;
        }
      }
      return (to); //greater than the end of range
    }
    else
    {
      // A midpoint below aKey is passed on as the new from, so it stays in range. Since to - from
      // is at least 5 here, off lies above from and each call shrinks the range.
      int off = (to - from) / 2 + from;
      Keyed k = (Keyed) elements.elementAt(off);
      switch (compareKey(k, aKey))
      {
        case - 1:
          return (searchKeyRangeFirst(aKey, off, to));
        case 0:
          return (off);
        default:
          return (searchKeyRangeFirst(aKey, from, off));
      }
    }

  }

  public void mergeFrom(SortedElementList list)
  {
    merge(list, null);
  }

  public void merge(SortedElementList list, TaskListener listener)
  {

    // Both lists are walked in step, which relies on both being sorted by lessThan.
    int thisOffset = 0;
    int otherOffset = 0;
    while ( (thisOffset < size()) && (otherOffset < list.size()))
    {
      Keyed t = (Keyed) elementAt(thisOffset);
      Keyed o = (Keyed) list.elementAt(otherOffset);
      if (t.equals(o))
      {
        if (listener != null)
          listener.merge(t, o);
        thisOffset++;
        otherOffset++;
      }
      else if (t.lessThan(o))
      {
        // Removing shifts the next element into thisOffset, so the offset is not advanced.
        t = (Keyed) removeAt(thisOffset);
        if (listener != null)
          listener.deleted(t);
      }
      else
      {
        try
        {
          // The smaller o lands at thisOffset, and the next pass matches it as equal and advances
          // both offsets. Example: this holds 20 and list holds 10, 20; 10 is inserted before 20,
          // then the pairs 10/10 and 20/20 are matched.
          insertSorted(o);
          if (listener != null)
            listener.added(o);

        }
        catch (Exception e)
        {
          Logger.defaultLogger.writeException(Logger.FATAL,e);
        }
      }
    }
    while (size() > thisOffset) //delete any the other list didn't know about
    {
      // Each removal shifts the rest down, so the same offset is removed until the size falls to
      // thisOffset.
      Keyed t = (Keyed) removeAt(thisOffset);
      if (listener != null)
        listener.deleted(t);

    }
    while (list.size() > otherOffset) //add any the other list know about, and this doesn't
    {
      Keyed o = (Keyed) list.elementAt(otherOffset++);
      try
      {
        // These elements are all greater than this list's last element, so insertSorted appends
        // them through its end shortcut.
        insertSorted(o);
        if (listener != null)
          listener.added(o);
      }
      catch (Exception e)
      {
        // otherOffset was advanced before the insert, so a failed insert is logged and that
        // element is skipped.
        Logger.defaultLogger.writeException(Logger.FATAL,e);
      }
    }

  }

  /**
   * Returns the index just before the first element whose key is not below aKey: -1 if no key is
   * smaller, size - 1 if all are smaller. Fewer than two elements give 0.
   */
  public int findLastKeyIndex(long aKey) throws Exception
  {
    int out = 0;

    if (elements.size() > 1)
    {
      out = searchKeyRangeLast(aKey, 0, elements.size());
    }
    return (out);
  }

  private int searchKeyRangeLast(long aKey, int from, int to) throws Exception
  {

    if ( (to - from) < 5) //almost leaf - linear search
    {
      for (int i = from; i < to; i++)
      {
        Keyed k = (Keyed) elements.elementAt(i);
        switch (compareKey(k, aKey))
        {
          // Example: keys 10, 20, 30 with aKey 25 return 1 when 30 is reached; aKey 5 returns -1
          // at index 0.
          case 1: //gone past
            return (i - 1);
          case 0:
            return (i - 1);
          default:
            break;
        }
      }
      return (to - 1); //didn't find before end of range
    }
    else
    {
      int off = (to - from) / 2 + from;
      Keyed k = (Keyed) elements.elementAt(off);
      switch (compareKey(k, aKey))
      {
        case - 1: //bigger than
          return (searchKeyRangeLast(aKey, off, to));
        case 0:
          return (off - 1);
        default:
          return (searchKeyRangeLast(aKey, from, off));
      }
    }

  }

  private int searchInsertRange(Keyed aKeyed, int from, int to) throws Exception
  {

    if ( (to - from) < 5) //almost leaf - linear search
    {
      for (int i = from; i < to; i++)
      {
        Keyed k = (Keyed) elements.elementAt(i);
        // Scans to the first element greater than aKeyed, whose index is the slot. An equal
        // element is reported or rejected before any slot is chosen, and passing every element
        // returns to.
        switch (compareElement(k, aKeyed))
        {
          case 0: //duplicate
          {
            if (duplicateListener != null)
            {
              duplicateListener.onPair(k, aKeyed);
              return ( -1); // no insert
            }
            else
            {
              throw new Exception("Duplicates not allowed");
            }
          }

          case 1:
            return (i);
          default:
            break;
        }
      }
      return (to); //greater than the end of range
    }
    else
    {
      // Example: keys 10 to 60 in steps of 10 and a new 45 give off 3 (40, less), then a scan of
      // indexes 3 to 5 returns 4, just after 40.
      int off = (to - from) / 2 + from;
      Keyed k = (Keyed) elements.elementAt(off);
      switch (compareElement(k, aKeyed))
      {
        case - 1:
          return (searchInsertRange(aKeyed, off, to));
        case 0: //duplicate
        {
          if (duplicateListener != null)
          {
            duplicateListener.onPair(k, aKeyed);
            return ( -1); // no insert
          }
          else
          {
            throw new Exception("Duplicates not allowed");
          }
        }
        default:
          return (searchInsertRange(aKeyed, from, off));
      }
    }

  }

  private int searchObject(Object aSearchObject)
  {
    int out = 0;

    // Lists over ten elements test the first and last directly, giving a quick hit for either end
    // before the halving search.
    if (elements.size() > 10)
    {
      if (compareElement( (Keyed) elements.elementAt(0), aSearchObject) == 0)
      {
        return (0);
      }
      if (compareElement( (Keyed) elements.elementAt(elements.size() - 1),
                         aSearchObject) == 0)
      {
        return (elements.size() - 1);
      }
    }
    // An empty list reaches searchObjectRange with an empty range and gets -1.
    out = searchObjectRange(aSearchObject, 0, elements.size());
    return (out);
  }

  private int searchKey(long aSearchKey)
  {
    // Same end checks and -1 for a miss as searchObject, but matching a long key through
    // compareKey.
    int out = 0;

    if (elements.size() > 10)
    {
      if (compareKey( (Keyed) elements.elementAt(0), aSearchKey) == 0)
      {
        return (0);
      }
      if (compareKey( (Keyed) elements.elementAt(elements.size() - 1),
                     aSearchKey) == 0)
      {
        return (elements.size() - 1);
      }
    }
    out = searchKeyRange(aSearchKey, 0, elements.size());
    return (out);
  }

  private int searchObjectRange(Object aSearchObject, int from, int to)
  {

    if ( (to - from) < 5) //almost leaf - linear search
    {
      for (int i = from; i < to; i++)
      {
        Keyed k = (Keyed) elements.elementAt(i);
        switch (compareElement(k, aSearchObject))
        {
          case 0:
            return (i);

          // In sorted order, a greater element means the target cannot appear later, so the scan
          // stops with -1.
          case 1:
            return ( -1);
          default:
            break;
        }
      }
      return ( -1); //greater than the end of range
    }
    else
    {
      int off = (to - from) / 2 + from;
      Keyed k = (Keyed) elements.elementAt(off);
      switch (compareElement(k, aSearchObject))
      {
        case - 1:
          return (searchObjectRange(aSearchObject, off, to));
        case 0:
          return (off);
        default:
          return (searchObjectRange(aSearchObject, from, off));
      }
    }

  }

  private int searchKeyRange(long aSearchKey, int from, int to)
  {

    if ( (to - from) < 5) //almost leaf - linear search
    {
      for (int i = from; i < to; i++)
      {
        Keyed k = (Keyed) elements.elementAt(i);
        switch (compareKey(k, aSearchKey))
        {
          case 0:
            return (i);

          case 1:
            return ( -1);
          default:
            break;
        }
      }
      return ( -1); //greater than the end of range
    }
    else
    {
      int off = (to - from) / 2 + from;
      Keyed k = (Keyed) elements.elementAt(off);
      switch (compareKey(k, aSearchKey))
      {
        case - 1:
          return (searchKeyRange(aSearchKey, off, to));
        case 0:
          return (off);
        default:
          return (searchKeyRange(aSearchKey, from, off));
      }
    }

  }

  /**
   * Compares an element with a search object
   *
   * @return -1 if less, 0 if equal, 1 if greater
   */

  private int compareElement(Keyed a, Object b)
  {
    // lessThan is tested first, and anything neither less nor equal counts as greater.
    if (a.lessThan(b))
    {
      return ( -1);
    }
    if (a.equals(b))
    {

      return (0);
    }
    return (1);
  }

  /**
   * Same three-way result as compareElement, passing the long key to lessThan and equals.
   */
  private int compareKey(Keyed k, long l)
  {
    if (k.lessThan(l))
    {
      return ( -1);
    }
    if (k.equals(l))
    {
      return (0);
    }
    return (1);
  }

}
