/*
 * Base for packets identified by an int id. The id comes from one counter shared across the class
 * and guarded by idLock, unless the caller supplies it. The body written and read is just that id.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

public abstract class SequencedMessage extends Packet
{
  /**
   * The counter is incremented before use, so the first id handed out is 1. It wraps to negative
   * values past Integer.MAX_VALUE.
   */
  private static int idCounter = 0;
  private static Object idLock = new Object();
  protected boolean active = true;
  protected int id;

  public SequencedMessage()
  {
    // take the next id from the shared counter
    synchronized (SequencedMessage.idLock) {
      SequencedMessage.idCounter += 1;
      this.id = SequencedMessage.idCounter;
    }
  }

  public SequencedMessage(int type)
  {
    super(type);
    synchronized (SequencedMessage.idLock) {
      SequencedMessage.idCounter += 1;
      this.id = SequencedMessage.idCounter;
    }
  }

  /**
   * An explicit id leaves the shared counter untouched.
   */
  public SequencedMessage(int type, int id)
  {
    super(type);
    this.id = id;
  }

  public boolean isAsyncFlag()
  {
    return this.active;
  }

  public int getMessageId()
  {
    return this.id;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  /**
   * Overwrites whatever id the constructor assigned, but the shared counter keeps any increment
   * already taken.
   */
  protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException
  {
    this.id = in.readInt();
  }

  protected void writeBody(EncodingOutputStream out) throws IOException {
    out.writeInt(this.id);
  }

  /**
   * After setNextId(10), the next counter-assigned id is 11.
   */
  public static void setNextId(int id)
  {
    synchronized (SequencedMessage.idLock) {
      idCounter = id;
    }
  }
}
