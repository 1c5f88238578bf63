/*
 * Enumerates an ObjectVector from index 0 upward, reading size on each call, so elements appended
 * during iteration are reached. nextElement holds the vector's monitor while it checks the bound
 * and fetches, and throws NoSuchElementException past the end.
 */
package com.zalvavio.foundation;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class ObjectVectorEnumeration implements Enumeration
{

  private ObjectVector vector;
  private int index = 0;


  public ObjectVectorEnumeration(ObjectVector vector)
  {
    this.vector = vector;
  }

  public boolean hasMoreElements()
  {
    return this.index < this.vector.size();
  }


  public Object nextElement()
  {
    synchronized(this.vector)
    {
      if(this.index < this.vector.size())
      {
        Object obj =  this.vector.elementAt(this.index);
        this.index++;
        return obj;
      }
    }
    throw new NoSuchElementException("Vector Enumeration");
  }

}
