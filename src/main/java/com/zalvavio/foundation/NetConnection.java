package com.zalvavio.foundation;

import com.zalvavio.foundation.base.Clock;
import com.zalvavio.foundation.base.FoundationException;
import com.zalvavio.foundation.drivers.ChannelDriver;
import com.zalvavio.foundation.drivers.DriverFactory;
import com.zalvavio.foundation.drivers.Endpoint;

import java.io.IOException;

/**
 * One connection over a ChannelDriver. Outgoing messages go through a process queue with flow
 * control, and incoming ones are read directly by receive. Each constructed instance registers
 * itself in the static connections list until disconnect or forceClose.
 */
public class NetConnection implements Connection, QueueCallback
{
  protected String connectionName = null;

  protected String remoteName = null;

  protected boolean connected = false;
  private CompositeName info = null;

  private transient EncodingOutputStream outputStream = null; //output for writing events

  private transient BinaryReader inputStream = null; //input stream for reading events
  private transient ProcessQueue eventQueue = null; //event queue
  protected transient RangeVector pendingCallbacks = null; //pending callback queue
  protected transient ExternalFactory eventFactory = null;// factory for creating events
  protected transient ChannelDriver transport; // the transport for this connection
  private transient long keepAliveDelay = 0;
  private transient QueueThresholdListener listener = null;
  public transient long eventsSent; //number of events sent
  public transient long eventsReceived; //number of events received
  public transient long lastBytesWritten; //last bytes written
  public transient long lastBytesRead; //last bytes read
  public transient long lastWriteTime; //last write time
  public transient long lastReadTime; //last read time
  public transient int lastWrittenType; //last event type written
  public transient int lastReadType; //last event type read
  public transient int pushWaitLimit;
  public transient int accessWaitLimit;
  public transient int queueBlockLimit;
  public transient int queueBlockFactor;
  private transient int queueDepth;
  private transient int minQueueDepth;
  private transient int maxQueueDepth;

  /**
   * Shared registry of live connections, searched by name in closeByName and findByName.
   */
  protected static RangeVector connections = new RangeVector();
  private static TaskScheduler keepAliveScheduler = null;
  private static long keepAliveInterval = 60000;

  protected long blockedMillis = 0;
  protected boolean queueBlocked = false;
  private boolean hwmNotify = false;
  private boolean lwmNotify = false;
  private boolean accessWaitNotify = false;
  private boolean pushWaitNotify = false;
  private boolean queueBlockNotify = false;
  private boolean writing = false;
  private Worker closeListener = null;
  /**
   * Replace this to change what createConnection builds.
   */
  public static ConnectionFactory factory = new ChannelStreamFactory();
  public static ThreadPool keepAlivePool = null;
  protected transient long keepAliveTime;
  protected  KeepAliveTask keepAliveTask;
  /**
   * Call this before connections are constructed. The pool is attached to a connection's
   * keep-alive task only when that connection schedules it.
   */
  public static void createKeepAlivePool()
  {
    keepAlivePool = new ThreadPool("KeepAlive TP",2,0,60000);
  }

  /**
   * Disconnects only the first connection whose name matches; any others stay open.
   */
  public static void closeByName(String aString)
  {

    for (int i = 0; i < connections.size(); i++)
    {
      NetConnection con = (NetConnection) connections.elementAt(i);

      if (con.connectionName.equals(aString))
      {
        con.disconnect();
        return; // break out
      }
    }
  }
  public static NetConnection createConnection(DriverFactory df, ExternalFactory fac, int maxSize, boolean compact, int sequenceIdSize) throws Exception
  {

    return(factory.createConnection(df,fac,maxSize,compact,sequenceIdSize));
  }
  /**
   * @return milliseconds between KeepAlive packets
   */
  public static long getKeepAliveInterval()
  {
    return(keepAliveInterval);
  }

  /**
   * Set the number of milliseconds between sending KeepAlive packets
   * @param milliseconds long
   */
  public static void setKeepAliveInterval(long milliseconds)
  {
    keepAliveInterval = milliseconds;
  }
  /**
   * Returns the first match by host name, or null.
   */
  public static NetConnection findByName(String aName)
  {
    for (int i = 0; i < connections.size(); i++)
    {
      NetConnection con = (NetConnection) connections.elementAt(i);
      if (con.connectionName.equals(aName))
        return (con);
    }

    return (null);
  }

  public NetConnection()
  {
  }

  /**
   * @param aTransport ChannelDriver to use
   * @param aFact ExternalFactory instance
   * @param threaded boolean
   */
  public NetConnection(ChannelDriver aTransport, ExternalFactory aFact, boolean threaded)
  {

    // The scheduler is shared by all connections and is fetched by the first one constructed.
    if(keepAliveScheduler==null)
    {
      keepAliveScheduler = TaskScheduler.getInstance();
    }
    connected = true;
    eventFactory = aFact;
    // Any exception below is logged at level 3 and swallowed, and the connection is left closed;
    // fields after the failing step keep their defaults.
    try
    {
      outputStream = new EncodingOutputStream(aTransport.getOutputStream(),
                                              eventFactory);
      inputStream = new BinaryReader(aTransport.getInputStream(),
                                     eventFactory);
      pendingCallbacks = new RangeVector();
      // Both queue variants get this object as callback and the same watermarks from
      // FlowControlSettings.
      if(threaded)
      {
        eventQueue = new ThreadedProcessQueue(this,
                                              new
                                              GrowableObjectQueue(),
                                              FlowControlSettings.
                                              getLowWaterMark(),
                                              FlowControlSettings.
                                              getHighWaterMark());
      }
      else
      {
        eventQueue = new ProcessQueue(this,
                                      FlowControlSettings.getLowWaterMark(),
                                      FlowControlSettings.getHighWaterMark());
      }
      connectionName = aTransport.getHost();

      remoteName = aTransport.getLocalName();

      transport = aTransport;

      // Starting the write clock here makes getTimeSinceLastWrite measure from construction until the
      // first write.
      lastWriteTime = Clock.getElapsed();
      scheduleKeepAlive();
      connections.addElement(this);
      accessWaitLimit = FlowControlSettings.getAccessWaitLimit();
      pushWaitLimit = FlowControlSettings.getPushWaitLimit();
      queueBlockLimit = FlowControlSettings.getQueueBlockLimit();
      queueBlockFactor = FlowControlSettings.getMaxRetries();

    }
    catch (Exception ex)
    {
      Logger.defaultLogger.writeException(Logger.FAILURE,ex);
      connected = false;
    }
  }

  /**
   * @param aTransport ChannelDriver to use
   * @param out EncodingOutputStream for writing events
   * @param in BinaryReader for reading events
   * @param aFact ExternalFactory instance
   * @param threaded boolean
   */
  public NetConnection(ChannelDriver aTransport, EncodingOutputStream out, BinaryReader in, ExternalFactory aFact, boolean threaded)
  {

    if(keepAliveScheduler==null)
    {
      keepAliveScheduler = TaskScheduler.getInstance();
    }
    connected = true;
    eventFactory = aFact;
    // Failures here are logged and swallowed.
    try
    {
      // Caller-supplied streams replace the wrappers the other constructor builds around the
      // transport streams.
      outputStream = out;
      inputStream = in;
      pendingCallbacks = new RangeVector();
      if(threaded)
      {
        eventQueue = new ThreadedProcessQueue(this,
                                              new
                                              GrowableObjectQueue(),
                                              FlowControlSettings.
                                              getLowWaterMark(),
                                              FlowControlSettings.
                                              getHighWaterMark());
      }
      else
      {
        eventQueue = new ProcessQueue(this,
                                      FlowControlSettings.getLowWaterMark(),
                                      FlowControlSettings.getHighWaterMark());
      }
      connectionName = aTransport.getHost();

      remoteName = aTransport.getLocalName();

      transport = aTransport;

      lastWriteTime = Clock.getElapsed();
      scheduleKeepAlive();
      connections.addElement(this);
      accessWaitLimit = FlowControlSettings.getAccessWaitLimit();
      pushWaitLimit = FlowControlSettings.getPushWaitLimit();
      queueBlockLimit = FlowControlSettings.getQueueBlockLimit();
      queueBlockFactor = FlowControlSettings.getMaxRetries();

    }
    catch (Exception ex)
    {
      Logger.defaultLogger.writeException(Logger.FAILURE,ex);
    }
  }

  public void setTimeout(long aTime)
  {
    // Stored as given; nothing in this class counts it down.
    keepAliveTime = aTime;
  }

  public long getRemainingTime()
  {
    return(keepAliveTime);
  }

  private void scheduleKeepAlive()
  {
    // One task per connection, reused if scheduled again.
    if(keepAliveTask==null)
      keepAliveTask = new KeepAliveTask(this);
    if(keepAlivePool!=null)
      keepAliveTask.setParent(keepAlivePool);
    // Only the first run is scheduled here. keepAliveInterval is read now, so later changes to it
    // do not move this run.
    keepAliveScheduler.scheduleAfter(keepAliveTask,keepAliveInterval);
    Logger.log(Logger.INFORMATIVE,"fConnection: ["+connectionName+"] KeepAlive> Scheduling initial keep alive in "+keepAliveInterval+" ms");
  }

  public void setCloseListener(Worker aWorker)
  {
    closeListener = aWorker;
  }

  public int getMaxQueueDepth()
  {
    return(maxQueueDepth);
  }

  public int getMinQueueDepth()
  {
    return(minQueueDepth);
  }

  public int getQueueDepth()
  {
    return(queueDepth);
  }

  /**
   * Tracks the lowest and highest depth reported since construction; both start at 0.
   */
  public void updateQueueDepth(int newQueueDepth)
  {
    queueDepth = newQueueDepth;
    if(queueDepth < minQueueDepth)
      minQueueDepth = queueDepth;
    if(queueDepth > maxQueueDepth)
      maxQueueDepth = queueDepth;
  }


  /**
   * Returns the number of bytes written to the output stream
   *
   * @return the bytes written
   */
  public long getBytesWritten()
  {
    return(outputStream.getBytesWritten());
  }

  /**
   * Returns the number of bytes read from the input stream
   *
   * @return the bytes read
   */
  public long getBytesRead()
  {
    return(inputStream.getBytesRead());
  }

  /**
   * Returns the previously recorded bytes written count and records the current one
   *
   * @return the previously recorded bytes written
   */
  public long getLastBytesWritten()
  {
    // Example: if 500 bytes were recorded last time and 800 are written now, this returns 500 and
    // records 800.
    long l = lastBytesWritten;
    lastBytesWritten = outputStream.getBytesWritten();
    return (l);
  }

  /**
   * Returns the previously recorded bytes read count and records the current one
   *
   * @return the previously recorded bytes read
   */
  public long getLastBytesRead()
  {
    // Same swap as getLastBytesWritten, for bytes read.
    long l = lastBytesRead;
    lastBytesRead = inputStream.getBytesRead();
    return (l);
  }

  /**
   * Number of events sent on this connection
   *
   * @return a long indicating the number of events sent
   */
  public long getEventsSent()
  {
    return (eventsSent);
  }

  /**
   * Number of events received on this connection
   *
   * @return a long indicating the number of events received
   */
  public long getEventsReceived()
  {
    return (eventsReceived);
  }

  /**
   * Time elapsed since the last event was written
   *
   * @return the elapsed time, or 0 if nothing was written
   */
  public long getTimeSinceLastWrite()
  {
    // lastWriteTime is set at construction, so this is normally the time since construction or
    // since the last write.
    if (lastWriteTime != 0)
    {
      return (Clock.getElapsed() - lastWriteTime);
    }

    return (0);
  }

  /**
   * Time elapsed since the last event was read
   *
   * @return the elapsed time, or 0 if nothing was read
   */
  public long getTimeSinceLastRead()
  {
    if (lastReadTime != 0)
    {
      return (Clock.getElapsed() - lastReadTime);
    }

    return (0);
  }

  /**
   * Type of the last event written
   *
   * @return an int indicating the type of the last written event
   */
  public int getLastWrittenType()
  {
    return (lastWrittenType);
  }

  public int getLastReadType()
  {
    return (lastReadType);
  }

  /**
   * Sets the maximum size on the input stream
   * @param maxSize int
   */
  public void setMaxInputSize(int maxSize)
  {
    inputStream.setMaxSize(maxSize);
  }

  public long getQueueSize()
  {
    return (eventQueue.getCount());
  }

  public Endpoint getAddress()
  {
    return (transport.getAddress());
  }

  /**
   * Decoding wrappers, unlike getInputStream, which returns the raw transport stream.
   */
  public java.io.InputStream getEventInputStream()
  {
    return (inputStream);
  }

  public java.io.OutputStream getEventOutputStream()
  {
    return (outputStream);
  }

  public java.io.InputStream getInputStream() throws
      FoundationException
  {
    try
    {
      return (transport.getInputStream());
    }
    catch (Exception ex)
    {
      // Only the message is carried over; the original exception is dropped.
      throw new FoundationException(ex.
                                               getMessage());
    }
  }

  public java.io.OutputStream getOutputStream() throws
      FoundationException
  {
    try
    {
      return (transport.getOutputStream());
    }
    catch (Exception ex)
    {
      throw new FoundationException(ex.
                                               getMessage());
    }
  }

  /**
   * Gets the name of the connection as composite name obj
   *
   * @return A composite obj representing the name of the connection
   */
  public CompositeName getName()
  {
    // Cached after the first call; readFrom replaces it with the deserialized name.
    if (info == null)
    {
      info = transport.getSubject();
    }
    return(info);
  }

  /**
   * Gets the best fit fully qualified hostname
   *
   * @return The full hostname
   */
  public String getHostName()
  {
    return(connectionName);
  }

  /**
   * Gets the SessionId
   *
   * @return A String representing the session id of the connection
   */
  public String getSessionId()
  {
    return(remoteName);
  }

  /**
   * Disconnects the connection
   */
  public void disconnect()
  {

    // Cleared first so send and sendEventAsync reject new messages while the queue drains.
    connected = false;
    try
    {
      int waitCt = 0;
      Logger.defaultLogger.writeEntry(Logger.FAILURE,"fConnection: ["+connectionName+"] Closing connection with queue size = "+eventQueue.getCount());
      // Waits at most 200 x 10 ms, about 2 seconds, for queued messages to be written before
      // releasing the transport.
      while (eventQueue.getCount() != 0 && waitCt < 200)
      {
        Thread.sleep(10);
        waitCt ++;
      }

      connected = false;
      try
      {
        // Release failures are ignored so deregistration still happens.
        transport.release();
      }
      catch(Exception e)
      {

      }

      try
      {
        connections.removeElement(this);
        keepAliveScheduler.cancel(keepAliveTask);
      }
      catch (Exception ex)
      {
      }

    }
    catch (Exception ex)
    {
      Logger.defaultLogger.writeException(Logger.FAILURE,ex);
    }
    // Runs even if an earlier step threw; the close listener fires last.
    eventQueue.stop();
    if (closeListener != null)
    {
      closeListener.work(); //fire any abort listeners
    }
  }
  public boolean isConnected()
  {
    return(connected);
  }
  /**
   * Adds without merging and without checking flow control.
   */
  public boolean sendEventAsync(Message message) throws Exception
  {
    if(connected)
    {
        eventQueue.add(message,false);
      return true;
    }
    else
      throw new IOException("Connection closed");
  }
  /**
   * Sends an message via this connection - default blocking policy
   *
   * @param message Message
   * @return boolean true message sent successfully
   * @throws Exception if the connection is closed
   */
  public boolean send(Message message) throws Exception
  {
    if(connected)
    {
      eventQueue.add(message);
      return true;
    }
    else
      throw new IOException("Connection closed");
  }
/**
 * ProcessCallback interface
 * @return boolean
 */
  public boolean isBlocked()
  {
    // True while the event queue is blocked by flow control.
    return(eventQueue.isBlocked());
  }
public String getStatus()
{
  return(null);
}
  /**
   * Sends an message via this connection with a specific blocking policy
   *
   * @param             message Message
   * @param block boolean - indicates if this is a blocking or non blocking
   * operation
   * @return boolean true message sent successfully
   * @throws Exception if the connection is closed or flow control is reached
   */
  public boolean send(Message message, boolean block) throws Exception
  {
    return (send(message,block,true));
  }
  public boolean send(Message message,boolean block, boolean wakeUp) throws Exception
  {
    // With a threshold listener set, sending goes through the monitored path.
    if(listener!=null)
    {
      return(sendEventWithMonitor(message,block,wakeUp));
    }
    if(connected)
    {
      synchronized(eventQueue)
      {
        // The message is queued before the blocked check, so it stays queued even when
        // FullQueueException is thrown.
        eventQueue.add(message,wakeUp);

        if(eventQueue.isBlocked())
        {
          //blocked
          if(!block)
          {
            throw new FullQueueException("Full Queue");
          }
          else
            while(eventQueue.isBlocked() && connected)
              {
                // Waits in 10 ms slices. The notifyAll in onDrain wakes it early, and disconnect
                // ends the wait.
                try
                {
                  eventQueue.wait(10);
                }
                catch(Exception e)
                {

                }
              }
        }
      }
      return true;
    }
    else
      throw new Exception("Connection closed");
  }

  /**
   * Like send, but reports flow-control thresholds to the listener; listener exceptions are
   * swallowed.
   */
  public boolean sendEventWithMonitor(Message message, boolean block, boolean wakeUp) throws Exception
  {
    long eventTimer = 0;
    long timeStart = com.zalvavio.foundation.base.Clock.now();
    if(connected)
    {
      long timeOut;
      synchronized(eventQueue)
      {
        long timeIn = com.zalvavio.foundation.base.Clock.now();
        eventQueue.add(message,wakeUp);
        // Time spent only getting the message into the queue, compared with accessWaitLimit below.
        timeOut = com.zalvavio.foundation.base.Clock.now() - timeIn;
        if(eventQueue.isBlocked())
        {
          //blocked
          if(!block)
          {
            throw new FullQueueException("Full Queue");
          }
          long blockStart = com.zalvavio.foundation.base.Clock.now();
          boolean hwmReached = false;
          boolean qbReached = false;
          // Reset on each blocking call; deliverBatch reports it when the block clears.
          blockedMillis = 0;
          long pause = 10;
          long totalPause = 0;
          long spareLoops = 0;
          while(eventQueue.isBlocked() && connected)
          {
            // Releases the queue lock while waiting so the drain side can notify.
            eventQueue.wait(pause);
            totalPause += pause;
            // The high watermark is reported once per blocking call.
            if(!hwmReached && hwmNotify)
            {
              try
              {
                listener.reachedHWM(eventQueue.getHighWatermark(),eventQueue.size());
              }
              catch(Exception e)
              {

              }
              hwmReached = true;
            }
            long t = com.zalvavio.foundation.base.Clock.now();
            blockedMillis = t-blockStart;
            long sentBefore = eventsSent;
            // Past queueBlockLimit, the listener is told once, and queueBlocked is set so
            // deliverBatch can later send queueUnBlocked.
            if(blockedMillis > queueBlockLimit)
            {
              if(!qbReached && queueBlockNotify)
              {
                if(sentBefore==eventsSent) //listener will stop block
                {
                  try
                  {
                    listener.reachedQueueBlockLimit(blockedMillis,eventQueue.size(),eventsSent,eventsReceived);
                    queueBlocked = true;
                  }
                  catch(Exception e)
                  {

                  }
                }
                qbReached = true;
              }
              else if(eventQueue.isBlocked() && blockedMillis > queueBlockLimit && queueBlockNotify && (totalPause >= (queueBlockFactor*queueBlockLimit)) && queueBlockNotify)
              {
                // totalPause counts requested waits, not wall time. Example: with limit 1000 and
                // factor 5, the exception comes after 5000 ms of summed waits.
                if(sentBefore==eventsSent) //listener did not stop block
                {
                  queueBlocked = true;
                  throw new QueueBlockedException("Queue blocked and not sending events");
                }
              }
            }
          }

        }
      }
      try
      {
        long timeNow = com.zalvavio.foundation.base.Clock.now() - timeStart;
        // Access wait covers only the add; push wait covers the whole call, including blocking.
        if(timeOut > accessWaitLimit && accessWaitNotify)
        {
          listener.reachedAccessWaitLimit(timeOut,eventQueue.size(),eventsSent,eventsReceived);
        }
        // A negative elapsed time is reported as a push wait even when pushWaitNotify is off.
        if(timeNow > pushWaitLimit && pushWaitNotify)
          listener.reachedPushWaitLimit(timeNow,eventQueue.size(),eventsSent,eventsReceived);
        else if(timeNow < 0)
          listener.reachedPushWaitLimit(timeNow,eventQueue.size(),eventsSent,eventsReceived);
      }
      catch(Exception e)
      {

      }

      return (true);
    }
    throw new Exception("Connection closed");
  }
  /**
   * Returns an Message instance
   *
   * @return Message instance
   * @throws Exception if an exception occurs
   */
  public Message receive() throws Exception
  {
    // The wire format is an int event id followed by the body; it must mirror writeEvent.
    int id = inputStream.readInt();

    Message message = eventFactory.create(id);
    if(message!=null && message.isExpired())
      Logger.log(Logger.LOG,"Trace> Reading event "+message.getClass().toString());
    //read body in
    message.readFrom(inputStream);
    if(message!=null && message.isExpired())
      Logger.log(Logger.LOG,"Trace> Read event "+message.getClass().toString());
    // Counters update only after the whole event is read.
    lastReadType = id;
    eventsReceived++;
    lastReadTime = Clock.getElapsed();
    return (message);
  }

  /**
   * Associates a connection callback object; it is queued while the event queue is blocked
   *
   * @param callback callback object
   */
  public void setListener(Listener callback)
  {
    // Lock order is eventQueue, then pendingCallbacks; onDrain takes pendingCallbacks alone.
    synchronized(eventQueue)
    {
      // While the queue is blocked, the callback is deferred to onDrain; otherwise it runs now on
      // the caller's thread.
      if(eventQueue.isBlocked())
      {
        synchronized(pendingCallbacks)
        {
          pendingCallbacks.add(callback);
        }
      }
      else
        callback.onEvent(this);
    }
  }

  /**
   * Finds a pending callback equal to the given object
   *
   * @return the pending callback, or null if none matches
   */
  public Object findPendingCallback(Object callback)
  {
    // Matches by equals and returns the stored object rather than the argument.
    for(int i=0;i<pendingCallbacks.size();i++)
    {

      if(pendingCallbacks.elementAt(i).equals(callback))
      {
        return(pendingCallbacks.elementAt(i));
      }
    }
    return null;
  }

  /**
   * Callback when the buffer is cleared
   */
  public void onDrain()
  {
    // Callbacks run in the order queued, and each failure is logged so the rest still run.
    while(pendingCallbacks.size()!=0)
    {
      Listener callback = null;
      synchronized(pendingCallbacks)
      {
        callback = (Listener)pendingCallbacks.remove(0);
      }
      try
      {
        if(callback != null)
          callback.onEvent(this);
      }
      catch(Exception e)
      {
        Logger.log(Logger.FAILURE,e);
      }
    }
    if((listener!=null) && lwmNotify)
    {
      listener.reachedLWM(eventQueue.getLowWatermark(),eventQueue.size());
    }
    // Wakes senders waiting in send and sendEventWithMonitor.
    synchronized(eventQueue)
    {
      eventQueue.notifyAll();
    }
  }

  /**
   * Callback when the buffer is full
   */
  public void onFull()
  {}

  /**
   * String representation
   *
   * @return a String to represent the channel
   */
  public String toString()
  {
    return (this.getName().toString() + ", " + this.getHostName());
  }

  /**
   * A method to handle asynchronous writes to the outputstream
   *
   * @param obj Object
   * @param num long
   */
  public void deliverBatch(Object obj, long num)
  {

    try
    {
      // The unblock is reported before the next write, once per block.
      if(queueBlocked && listener!=null)
      {
        listener.queueUnBlocked(blockedMillis,eventQueue.size(),eventsSent,eventsReceived);
        queueBlocked = false;
      }
      synchronized(outputStream)
      {
        writing = true;
        try
        {
          writeEvent((Message)obj);
          // Flushes only for the last queued message, so a burst is written with one flush. A
          // queue without a thread holds none (size 0), so each message is flushed.
          if(eventQueue.size()<=1)
            outputStream.flush();
        }
        finally
        {

          writing = false;
        }


      }
    }
    catch (Exception ex)
    {
      // Any write failure closes the whole connection.
      disconnect();
    }
    writing = false;
  }

  /**
   * De-serialize instance from a byte buffer
   *
   * @param decin instance of a BinaryReader
   * @throws IOException if a read error occurs
   * @throws ClassNotFoundException if header reconstruction fails
   */
  public void readFrom(BinaryReader decin) throws IOException,
                                                         ClassNotFoundException
  {
    // Field order must match writeTo: name, connected flag, composite name.
    connectionName = decin.readString();
    connected = decin.readBoolean();
    info = new CompositeName();
    info.readFrom(decin);

  }

  /**
   * Serialize instance into a byte buffer
   *
   * @param encout EncodingOutputStream instance
   * @throws IOException if a write error occurs
   */
  public void writeTo(EncodingOutputStream encout) throws
      IOException
  {
    encout.writeString(connectionName);
    encout.writeBoolean(connected);
    this.getName().writeTo(encout);

  }
  /**
   * Returns the serialized size in bytes
   * can be used by applications for resource management
   *
   * @return the serialized size
   */
  public int getSerializedLength()
  {
    // 4, plus one per character, plus 1; a 5-character name gives 10.
    return(INT_WIDTH+connectionName.length()+BYTE_WIDTH);
  }
  private void writeEvent(Message anEvent) throws Exception
  {
    int id = eventFactory.typeOf(anEvent);
    // Counters change before the bytes are written, so a failed write still counts.
    eventsSent++;
    lastWriteTime = Clock.getElapsed();
    lastWrittenType = id;
    if(anEvent.isExpired())
      Logger.log(Logger.LOG,"Trace> Writing event "+anEvent.getClass().toString());
    // Id first, then body, as receive expects.
    outputStream.writeInt(id);
    anEvent.writeTo(outputStream);
    if(anEvent.isExpired())
      Logger.log(Logger.LOG,"Trace> Wrote event "+anEvent.getClass().toString());
  }

  /**
   * Clearing the listener switches send back to the unmonitored path.
   */
  public void clearListener()
  {
    listener = null;
  }

  public void setOptions(QueueThresholdListener aListener)
  {
    // Enables all five notifications.
    listener = aListener;
    hwmNotify = true;
    lwmNotify = true;
    accessWaitNotify = true;
    pushWaitNotify = true;
    queueBlockNotify = true;
  }
  public void setOptions(QueueThresholdListener aListener,boolean hwmFlag, boolean lwmFlag, boolean accessWaitFlag,boolean pushWaitFlag, boolean queueBlockFlag)
  {
    listener = aListener;
    hwmNotify = hwmFlag;
    lwmNotify = lwmFlag;
    accessWaitNotify = accessWaitFlag;
    pushWaitNotify = pushWaitFlag;
    queueBlockNotify = queueBlockFlag;
  }
  public void setQueueLimit(int val)
  {
    // The queue limit is the high watermark.
    eventQueue.setHighWatermark(val);
  }
  public void setQueueLowWaterMark(int val)
  {
    eventQueue.setLowWatermark(val);
  }
  public void setQueueBlockLimit(int val)
  {
    queueBlockLimit = val;
  }
  public void setAccessWaitLimit(int val)
  {
    accessWaitLimit = val;
  }
  public void setPushWaitLimit(int val)
  {
    pushWaitLimit = val;
  }
  public int getPushWaitLimit()
  {
    return(pushWaitLimit);
  }
  public int getAccessWaitLimit()
  {
    return(accessWaitLimit);
  }
  public int getQueueBlockLimit()
  {
    return(queueBlockLimit);
  }
  /**
   * Unlike disconnect, there is no drain wait, no transport release and no close listener.
   */
  public void forceClose()
  {
    connected = false;
    try
    {
       connections.removeElement(this);
       keepAliveScheduler.cancel(keepAliveTask);
    }
    catch (Exception ex)
    {
    }
    eventQueue.stop();
  }

  public ChannelDriver getTransport()
  {
    return(this.transport);
  }
  /**
   * Static package-level accessors to per-connection state for other classes in this package.
   */
  static long keepAliveIntervalValue()
  {
    return(keepAliveInterval);
  }
  static long getKeepAliveDelay(final NetConnection nc)
  {
    return(nc.keepAliveDelay);
  }
  static long setKeepAliveDelay(final NetConnection nc, final long delay)
  {
    return(nc.keepAliveDelay=delay);
  }
  /**
   * True only while deliverBatch holds the output lock and is writing.
   */
  static boolean isWriting(final NetConnection nc)
  {
    return(nc.writing);
  }

}
