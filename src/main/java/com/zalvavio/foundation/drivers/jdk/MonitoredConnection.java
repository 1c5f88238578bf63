/*
 * Decorates another ConnectionHandler. The registry and monitor are static, so every instance
 * shares one list and one watchdog thread; both are guarded by locking the registry object, which
 * RequestMonitor also locks when it clears monitor. Each watched call stamps startTime before the
 * delegate runs, so the thread measures how long the call has been in progress.
 */
package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.RangeVector;
import com.zalvavio.foundation.base.Clock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;

/**
 * Forwards every call to the delegate. disconnect and beginRequest also enter the shared registry so
 * RequestMonitor can reset them if they stay too long.
 */
public class MonitoredConnection
  implements ConnectionHandler
{
  private ConnectionHandler delegate;
  /**
   * Time of the latest watched call, from Clock.getElapsed; a later watched call on the same
   * connection overwrites it.
   */
  private long startTime;
  private static RequestMonitor monitor;
  // connections currently inside a call watched by the monitor thread
  private static RangeVector registry = new RangeVector();
  
  public MonitoredConnection(ConnectionHandler delegate) {
    // Creating the monitor under the lock means concurrent constructors start only one thread;
    // once that thread ends it has set monitor to null, so the next constructor starts a new one.
    synchronized (registry) {
      if (monitor == null) {
        monitor = new RequestMonitor();
      }
    }
    this.delegate = delegate;
  }
  
  public void disconnect() {
    synchronized (registry) {
      // Stamping and registering before the delegate call makes a disconnect that never returns
      // visible to the monitor.
      this.startTime = Clock.getElapsed();
      registry.addElement(this);
    }
    this.delegate.disconnect();
    synchronized (registry) {
      registry.remove(this);
    }
  }
  
  public void setTimeout(int timeout) {
    this.delegate.setTimeout(timeout);
  }
  
  public void setHeader(String name, String value) {
    this.delegate.setHeader(name, value);
  }
  
  public String getHeader(String name) {
    return this.delegate.getHeader(name);
  }
  
  public String getHeaderAt(int index) {
    return this.delegate.getHeaderAt(index);
  }
  
  public InputStream getInputStream() throws IOException {
    return this.delegate.getInputStream();
  }
  
  /**
   * Stays registered after beginRequest returns. Only endRequest removes the entry.
   */
  public void beginRequest() {
    synchronized (registry) {
      this.startTime = Clock.getElapsed();
      registry.addElement(this);
    }
    this.delegate.beginRequest();
  }
  
  public void endRequest() {
    // The entry is removed only after the delegate returns.
    this.delegate.endRequest();
    synchronized (registry) {
      registry.remove(this);
    }
  }
  
  public void setDoInput(boolean doInput) {
    this.delegate.setDoInput(doInput);
  }
  
  public void setDoOutput(boolean doOutput) {
    this.delegate.setDoOutput(doOutput);
  }
  
  public void setUseCaches(boolean value) {
    this.delegate.setUseCaches(value);
  }
  
  public void setAllowUserInteraction(boolean value) {
    this.delegate.setAllowUserInteraction(value);
  }
  
  public OutputStream getOutputStream() throws ConnectException, IOException {
    return this.delegate.getOutputStream();
  }
  
  public void flush() throws IOException {
    this.delegate.flush();
  }
  
  public HttpResponse getReply() throws IOException {
    return this.delegate.getReply();
  }
  
  public void reset() {
    this.delegate.reset();
  }
  
	/**
	 * Package-private hooks through which RequestMonitor reads the registry and start times and
	 * clears the monitor field.
	 */
	static RangeVector getRegistry() {
    return registry;
  }
  
  static long getStartTime(MonitoredConnection conn) {
    return conn.startTime;
  }
  
  static RequestMonitor setMonitor(RequestMonitor mon) {
    monitor = mon;return mon;
  }
}
