/*
 * Base class of every message packet: it holds the type code, an expiry flag and an optional
 * cached encoded payload. writeTo sends the cached payload if one is held, and otherwise the
 * subclass body followed by an empty key list. readFrom reads the body and then skips any key
 * lists. Subclasses supply readBody, writeBody and newInstance.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.foundation.Message;
import com.zalvavio.foundation.base.EventDictionary;

import java.io.IOException;

public abstract class Packet implements Message
{

  /**
   * When expireEvery is some N above 0, every Nth packet made with the typed constructor starts
   * out expired; with 3, that is the 3rd, the 6th and so on. The count is shared by all packets.
   */
  private static int expireEvery = 0;
  private static int expireCount = 0;

  private byte payload[] = null;
  private int refCount = 0;

  private boolean expired = false;
  private int type;
  protected EventDictionary header = null;

  public Packet()
  {
  }

  public Packet(int type)
  {
    this.type = type;

    if (expireEvery > 0)
    {
      expireCount ++;
      if (expireCount == expireEvery)
      {
        expireCount = 0;
        expired = true;
      }
    }
  }

  public boolean isExpired()
  {
    return expired;
  }

  public void recycle()
  {
    expired = true;
  }

  public byte[] getPayload(){ return null; }


  public int getSize() { return 0; }

  public boolean isAsyncFlag()
  {
    return false;
  }

  public EventDictionary getHeader()
  {
    return header;
  }

  public int getFlags()
  {
    return type;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public long getId()
  {
    return 0;
  }

  public void setId(long id)
  {

  }

  public long getTimeStamp()
  {
    return 0;
  }

  public void setTimeStamp(long value)
  {

  }

  public boolean isCompressed()
  {
    return true;
  }

  public String getDescription() { return null; }


  public void release()
  {
  }


  public synchronized void setPayload(byte[] payload)
  {
    this.payload = payload;
    this.refCount = 1;
  }

  /**
   * Adds a reference only while the count is positive, so it cannot bring back a released payload.
   */
  public synchronized void retain()
  {
    if (refCount > 0) this.refCount ++;
  }

  public synchronized void releasePayload()
  {
    refCount --;
    if (refCount == 0) payload = null;
  }

  public Message copy()
  {
    try
    {
      return (Message) clone();
    }
    catch(Exception e)
    {
      return null;
    }
  }

  public void setHeader(EventDictionary header)
  {
    this.header = header;
  }

  protected void clearPayload()
  {
    this.payload = null;
    this.refCount = 0;
  }

  public void readFrom(BinaryReader input) throws IOException, ClassNotFoundException
  {
    readBody(input);
    // skip any trailing key entries
    int fcnt = input.readInt();
    // The key section is a run of counts, each followed by that many read() calls, and it ends
    // with a count of 0. writeTo emits only the closing 0.
    while(fcnt != 0)
    {
      for(int i=0;i<fcnt;i++)
      {
        input.read();
      }
      fcnt = input.readInt();
    }
  }

  public void writeTo(EncodingOutputStream output) throws java.io.IOException
  {
    byte[] toWrite = null;
    synchronized(this)
    {
      if (payload != null)
      {
        // The cached bytes already hold a full encoding, so no body or key count is added. Each
        // write drops one reference, and the payload is cleared when the count reaches 0. For
        // example, after setPayload and one retain, the cached bytes serve two writes.
        toWrite = payload;
        releasePayload();
      }
    }

    if (toWrite != null)
    {
      output.write(toWrite);
    }
    else
    {
      writeBody(output);
      // empty key list
      output.writeInt(0);
    }
  }

  protected abstract void writeBody(EncodingOutputStream output) throws IOException;
  protected abstract void readBody(BinaryReader input) throws IOException, ClassNotFoundException;

  public abstract Packet newInstance();
}
