/*
 * Defines the calls the driver makes on one URL connection: request setup (timeout, headers, input
 * and output flags, caching), the body streams, the reply, and teardown.
 */
package com.zalvavio.foundation.drivers.jdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;

/**
 * Operations on one URL connection. MonitoredConnection wraps an implementation so the monitor
 * thread can watch slow disconnect and beginRequest calls.
 */
public abstract interface ConnectionHandler
{
  public abstract void disconnect();
  
  public abstract void setTimeout(int timeout);
  
  public abstract void setHeader(String name, String value);
  
  public abstract String getHeader(String name);
  
  public abstract String getHeaderAt(int index);
  
  public abstract InputStream getInputStream()
    throws IOException;
  
  /**
   * MonitoredConnection keeps a connection in its watched registry from this call until endRequest
   * returns.
   */
  public abstract void beginRequest();
  
  public abstract void endRequest();
  
  public abstract void setDoInput(boolean doInput);
  
  public abstract void setDoOutput(boolean doOutput);
  
  public abstract void setUseCaches(boolean useCaches);
  
  public abstract void setAllowUserInteraction(boolean allowUserInteraction);
  
  public abstract OutputStream getOutputStream()
    throws ConnectException, IOException;
  
  public abstract void flush()
    throws IOException;
  
  public abstract HttpResponse getReply()
    throws IOException;
  
  /**
   * RequestMonitor calls this on a connection whose watched call has stayed registered past its
   * time limit.
   */
  public abstract void reset();
}
