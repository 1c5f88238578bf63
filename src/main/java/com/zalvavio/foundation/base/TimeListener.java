/*
 * Callback the Clock timer calls about once a minute with the minute boundary just passed, in
 * epoch milliseconds.
 */
package com.zalvavio.foundation.base;

public interface TimeListener
{
  public abstract void onTick(long time);
}
