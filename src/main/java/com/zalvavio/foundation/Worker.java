/*
 * Declares a single no-argument work() method that implementing classes carry out.
 */
package com.zalvavio.foundation;

public abstract interface Worker
{
    public abstract void work();
}
