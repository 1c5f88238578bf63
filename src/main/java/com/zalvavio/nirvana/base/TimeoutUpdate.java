/*
 * Carries four long timeout values and five int settings as one packet. writeBody and readBody use
 * the same fixed order: the longs first, then the ints. fromBytes and toBytes wrap readFrom and
 * writeTo around in-memory byte streams, so the values can travel as a plain byte array.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.foundation.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TimeoutUpdate extends Packet
{
  private long sessionTimeout;
  private long requestTimeout;
  private long heartbeat;
  private long idleTimeout;
  private int maxRetries;
  private int batchSize;
  private int queueLimit;
  private int pollInterval;
  private int priority;

  public Packet newInstance()
  {
    return new TimeoutUpdate();
  }

  /**
   * Leaves the packet type unset and every field zero. The values arrive only through readBody.
   */
  public TimeoutUpdate()
  {
  }

  public TimeoutUpdate(long sessionTimeout, long requestTimeout, long heartbeat, long idleTimeout, int maxRetries, int batchSize, int queueLimit, int pollInterval, int priority)
  {
    super(EventType.CLIENT_TIMEOUT_VALUES);
    this.sessionTimeout = sessionTimeout;
    this.requestTimeout = requestTimeout;
    this.heartbeat = heartbeat;
    this.idleTimeout = idleTimeout;
    this.maxRetries = maxRetries;
    this.batchSize = batchSize;
    this.queueLimit = queueLimit;
    this.pollInterval = pollInterval;
    this.priority = priority;
  }

  /**
   * The three settings not passed in, queueLimit, pollInterval and priority, each default to 100.
   */
  public TimeoutUpdate(long sessionTimeout, long requestTimeout, long heartbeat, long idleTimeout, int maxRetries, int batchSize)
  {
    super(EventType.CLIENT_TIMEOUT_VALUES);
    this.sessionTimeout = sessionTimeout;
    this.requestTimeout = requestTimeout;
    this.heartbeat = heartbeat;
    this.idleTimeout = idleTimeout;
    this.maxRetries = maxRetries;
    this.batchSize = batchSize;
    this.queueLimit = 100;
    this.pollInterval = 100;
    this.priority = 100;
  }

  public long getSessionTimeout()
  {
    return this.sessionTimeout;
  }

  public long getRequestTimeout()
  {
    return this.requestTimeout;
  }

  public long getHeartbeat()
  {
    return this.heartbeat;
  }

  public long getIdleTimeout()
  {
    return this.idleTimeout;
  }

  public int getMaxRetries()
  {
    return this.maxRetries;
  }

  public int getBatchSize()
  {
    return this.batchSize;
  }

  public int getPriority()
  {
    return this.priority;
  }

  public int getPollInterval()
  {
    return this.pollInterval;
  }

  public int getQueueLimit()
  {
    return this.queueLimit;
  }

  /**
   * The order must match readBody field for field. Swapping a long and an int would misalign every
   * following read.
   */
  protected void writeBody(EncodingOutputStream out) throws IOException
  {
    out.writeLong(this.sessionTimeout);
    out.writeLong(this.requestTimeout);
    out.writeLong(this.heartbeat);
    out.writeLong(this.idleTimeout);
    out.writeInt(this.maxRetries);
    out.writeInt(this.batchSize);
    out.writeInt(this.queueLimit);
    out.writeInt(this.pollInterval);
    out.writeInt(this.priority);
  }

  protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException
  {
    this.sessionTimeout = in.readLong();
    this.requestTimeout = in.readLong();
    this.heartbeat = in.readLong();
    this.idleTimeout = in.readLong();
    this.maxRetries = in.readInt();
    this.batchSize = in.readInt();
    this.queueLimit = in.readInt();
    this.pollInterval = in.readInt();
    this.priority = in.readInt();
  }

  /**
   * Any failure is logged at FAILURE level and swallowed. Fields read before the failure keep
   * their new values, and the rest keep their old ones.
   */
  public void fromBytes(byte[] bb) {
    try {
      ByteArrayInputStream bi = new ByteArrayInputStream(bb);
      BinaryReader in = new BinaryReader(bi);
      readFrom(in);
    } catch (Exception e) {
      Logger.defaultLogger.writeEntry(Logger.FAILURE, "nTimeoutUpdate error :" + e.toString());
    }
  }

  public byte[] toBytes() {
    try {
      // The buffer starts at 100 bytes and grows as needed.
      ByteArrayOutputStream bi = new ByteArrayOutputStream(100);
      EncodingOutputStream out = new EncodingOutputStream(bi);

      writeTo(out);

      // The flush pushes anything the encoding stream still holds into bi before the bytes are
      // copied out.
      out.flush();
      return bi.toByteArray();
    } catch (Exception e) {
    }
    // Reached only after an exception, which is discarded without logging, so callers must check
    // for null.
    return null;
  }
}
