/*
 * Contract for objects MonitorRunner polls: it calls execute when getStatus is not OK.
 */
package com.zalvavio.foundation.base;

public interface Monitorable
{
  public abstract Status getStatus();
  public abstract void execute()
    throws Exception;
}
