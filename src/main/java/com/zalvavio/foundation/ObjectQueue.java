/*
 * Queue contract used by ThreadedProcessQueue; GrowableObjectQueue implements it.
 */
package com.zalvavio.foundation;

public interface ObjectQueue
{

    void add(Object o);

    Object remove();

    Object peek();

    int size();

}
