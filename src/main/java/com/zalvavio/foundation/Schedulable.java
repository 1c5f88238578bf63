/*
 * Task contract: execute runs it, and reQueue asks whether and when to run it again.
 */
package com.zalvavio.foundation;

/**
 * Interface Schedulable.
 */
public interface Schedulable
{
    boolean reQueue();
    void execute();
}
