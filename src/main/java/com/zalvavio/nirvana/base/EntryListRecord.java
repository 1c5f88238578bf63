/*
 * Packs a start and end sequence, a long flag word and a list of BasicPublishEvent entries into
 * one packet. The body is three longs, an entry count, then each entry written by the entry
 * itself, and readBody reads them back in that order.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.foundation.RangeVector;

import java.io.IOException;

public class EntryListRecord extends Packet
{
  protected long endSeq;
  public long flags;
  protected RangeVector entries;
  protected long startSeq;

  public Packet newInstance()
  {
    return new EntryListRecord();
  }

  public EntryListRecord()
  {
  }

  public EntryListRecord(long startSeq, long endSeq, RangeVector entries, long flags)
  {
    super(EventType.TX_PUBLISH_REQUEST);
    this.endSeq = endSeq;
    this.entries = entries;
    this.startSeq = startSeq;
    this.flags = flags;
  }

  public long getEndSeq()
  {
    return this.endSeq;
  }

  public RangeVector getEntries()
  {
    return this.entries;
  }

  /**
   * Returns false whatever the flags hold.
   */
  public boolean isAsyncFlag()
  {
    return false;
  }

  /**
   * Returns the flags field. The record has no separate time value.
   */
  public long getTimeStamp()
  {
    return this.flags;
  }

  public long getStartSeq()
  {
    return this.startSeq;
  }

  protected void readBody(BinaryReader in)
    throws IOException, ClassNotFoundException
  {
    this.startSeq = in.readLong();
    this.endSeq = in.readLong();
    this.flags = in.readLong();
    // The count comes straight from the stream. A count of zero leaves a new, empty RangeVector,
    // and each entry is read into a fresh BasicPublishEvent.
    int size = in.readInt();
    this.entries = new RangeVector();
    for (int i = 0; i < size; i++) {
      BasicPublishEvent bpe = new BasicPublishEvent();
      bpe.readFrom(in);
      this.entries.addElement(bpe);
    }
  }

  protected void writeBody(EncodingOutputStream out) throws IOException {
    out.writeLong(this.startSeq);
    out.writeLong(this.endSeq);
    out.writeLong(this.flags);
    out.writeInt(this.entries.size());
    // Every element must be a BasicPublishEvent, or the cast throws ClassCastException partway
    // through the write.
    for (int i = 0; i < this.entries.size(); i++)
      ((BasicPublishEvent)this.entries.elementAt(i)).writeTo(out);
  }
}
