/*
 * Carries one channel event: its sequence number, an optional owning event, the channel name,
 * descriptor flags and an update time. readBody and writeBody first handle the superclass body,
 * then these fields in the same fixed order. The realm, expiry and attachment are kept only in
 * memory and are never written to the stream.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.Connection;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

public class ChannelDescriptor extends ChannelEvent
{
  protected long updateTime;
  protected long sequence;
  protected SequencedEvent ownerEvent;
  protected long expiry;
  protected Connection realm;
  protected String channelName;
  protected Object attachment = null;
  protected int flags = 0;

  public Packet newInstance() {
    return new ChannelDescriptor();
  }

  public ChannelDescriptor() {
  }

  /**
   * The event's id is the attributes' unique id, so nca must be non-null. The owner starts null,
   * so writeBody emits only a false marker for it.
   */
  public ChannelDescriptor(nChannelAttributes nca, String channelName)
  {
    super(EventType.POP, nca.getUniqueId());

    this.channelName = channelName;
    this.ownerEvent = null;
  }

  public Connection getRealm() {
    return this.realm;
  }

  public void setRealm(Connection realm) {
    this.realm = realm;
  }

  public long getSequence()
  {
    return this.sequence;
  }

  public String getChannelName()
  {
    return this.channelName;
  }

  /**
   * Stores the value that getAttachment returns. The attachment is not part of the serialized
   * body.
   */
  public void setPayload(Object p) {
    this.attachment = p;
  }

  public Object getAttachment()
  {
    return this.attachment;
  }

  public void setSequence(long seq)
  {
    this.sequence = seq;
  }

  public void setExpiry(long seq)
  {
    this.expiry = seq;
  }

  public long getExpiry()
  {
    return this.expiry;
  }

  public long getUpdateTime()
  {
    return this.updateTime;
  }

  public void setUpdateTime(long ts)
  {
    this.updateTime = ts;
  }

  public void setOwner(SequencedEvent sev)
  {
    this.ownerEvent = sev;
  }

  public SequencedEvent getOwner()
  {
    return this.ownerEvent;
  }

  public int getDescriptorFlags()
  {
    return this.flags;
  }

  public void setFlags(int flags)
  {
    this.flags = flags;
  }

  /**
   * The field order here must mirror writeBody exactly: sequence, owner marker with optional
   * owner, name, flags, then update time. Any drift shifts every later read.
   */
  protected void readBody(BinaryReader in) throws IOException,
    ClassNotFoundException
  {
    super.readBody(in);
    this.sequence = in.readLong();
    // the owner event is only present when flagged
    boolean ref = in.readBoolean();
    if (ref)
      this.ownerEvent = ((SequencedEvent)in.readObject());
    this.channelName = in.readString();
    this.flags = in.readInt();
    this.updateTime = in.readLong();
  }

  protected void writeBody(EncodingOutputStream out) throws IOException
  {
    super.writeBody(out);
    out.writeLong(this.sequence);
    // A null owner becomes a single false. Otherwise a true marker precedes the event, and
    // readBody reads that event back only after seeing true.
    if (this.ownerEvent == null)
      out.writeBoolean(false);
    else {
      out.writeBoolean(true);
      out.writeEvent(this.ownerEvent);
    }
    out.writeString(this.channelName);
    out.writeInt(this.flags);
    out.writeLong(this.updateTime);
  }
}
