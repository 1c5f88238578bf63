/*
 * Indexed list contract; ObjectVectorEnumeration walks any implementation through size and
 * elementAt.
 */
package com.zalvavio.foundation;

public interface ObjectVector
{

    void insertElementAt(Object obj, int index);

    int indexOf(Object obj);

    Object lastElement();

    int size();

    void addElement(Object obj);

    void removeRange(int first, int last);

    Object elementAt(int index);

    void removeElementAt(int index);

    void removeAllElements();

    Object[] getRange(int first, int last);

    Object remove(int i);

    void trimToSize();

}
