/*
 * Daemon watchdog started by its own constructor: it sleeps 10000 ms at a time, scans the
 * MonitoredConnection registry on every third wake, and resets entries stamped more than 60000
 * Clock units earlier. An interrupt clears the shared monitor field and ends it; other Throwables
 * are swallowed.
 */
package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.Logger;
import com.zalvavio.foundation.base.Clock;

class RequestMonitor extends Thread
{
  public RequestMonitor()
  {
    setDaemon(true);
    setName("URLDriver-RequestMonitor");
    start();
  }
  
  public void run() {
    int countdown = 0;
    for (;;)
    {
      try
      {
        // check the registered connections every third wake-up
        countdown++;
        if (countdown == 3) {
          countdown = 0;
          for (int x = 0; x < MonitoredConnection.getRegistry().size(); x++) {
            MonitoredConnection conn = (MonitoredConnection)MonitoredConnection.getRegistry().elementAt(x);
            
            // E.g. start 1000 and now 62000 give 1000 + 60000 - 62000 = -1000 < 0, so reset runs,
            // and it repeats on later scans while the entry remains.
            long diff = MonitoredConnection.getStartTime(conn) + 60000L - Clock.getElapsed();
            if (diff < 0L) {
              Logger.info("fURLDriver : Stuck in disconnect call for 60 seconds... this is bad... Attempting a manual disconnect");
              
              conn.reset();
            }
          }
        }
        try {
          Thread.sleep(10000L);
        } catch (InterruptedException ex) {
          synchronized (MonitoredConnection.getRegistry()) {
            MonitoredConnection.setMonitor(null);
            return;
          }
        }
      }
      catch (Throwable ex) {}
    }
  }
}
