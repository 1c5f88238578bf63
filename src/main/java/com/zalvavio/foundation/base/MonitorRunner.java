/*
 * Keeps a process-wide list of Monitorable objects and checks them from one daemon thread about
 * once a minute, calling execute() on each whose status is not OK. register starts the thread when
 * none is running. After any pass that finds the list empty the thread ends, clearing its field
 * under the same lock register holds, so the next registration starts a new thread.
 */
package com.zalvavio.foundation.base;

import com.zalvavio.foundation.RangeVector;

import java.util.Enumeration;

public class MonitorRunner implements Runnable
{
  private static MonitorRunner instance = new MonitorRunner();
  private RangeVector listeners = new RangeVector();
  private Thread thread;

  public static MonitorRunner getInstance()
  { return instance; }

  public void clear()
  { listeners.removeAllElements(); }

  public int size()
  { return listeners.size(); }

  public synchronized void register(Monitorable listener)
  {
    listeners.add(listener);

    if (listeners.size() > 0 && thread == null)
    {
      thread = new Thread(this, "Monitor Thread");
      thread.setDaemon(true);
      thread.start();
    }
  }

  public synchronized void unregister(Monitorable listener)
  { listeners.remove(listener); }

  public Enumeration elements()
  { return listeners.elements(); }

  private MonitorRunner() {}

  public void run()
  {
    boolean run = true;
    while (run)
    {
      // The first check comes a full minute after start; an interrupt only ends the wait early.
      try { Thread.sleep(1 * 60 * 1000); }
      catch (InterruptedException ex) {}

      for (int i = 0; i < listeners.size(); i++)
      {
        // one that throws, or one unregistered meanwhile, skips only itself
        try
        {
          Monitorable next = (Monitorable)listeners.elementAt(i);
          if (next.getStatus() != Status.OK)
          { next.execute(); }
        }
        catch (Throwable t) {}
      }

      synchronized (this)
      {
        run = (listeners.size() > 0);
        // allow a later register() to start a new thread
        if (!run)
        { thread = null; }
      }
    }
  }
}
