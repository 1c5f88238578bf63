/*
 * Callbacks for Keyed objects being added, deleted or merged from one into another.
 */
package com.zalvavio.foundation;

public interface TaskListener
{
    void deleted(Keyed obj);
    void added(Keyed obj);
    void merge(Keyed to,Keyed from);
}
