package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.Connection;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 * <code>ChannelIterate</code> carries the position and target of an iteration over a channel.
 */

public class ChannelIterate extends ChannelEvent {
  public static final int TYPE_0 = 0;
  public static final int TYPE_1 = 1;
  public static final int TYPE_2 = 2;
  public static final int TYPE_3 = 3;

  private long channelId;
  private SequencedEvent owner;
  private long startEid;
  private int index;
  private long flags2;
  private Connection target;
  private String name;
  private Object attachment;
  private long timeout;
  private long lastEid;

  public Packet newInstance() {
    return new ChannelIterate();
  }

  protected ChannelIterate() {
    super();
  }

  public ChannelIterate(nChannelAttributes attrs, long otherId, long startEid, int index,
                        String targetName, long timeout, long lastEid) {
    super(EventType.CHANNEL_ITERATE, attrs.getSubject());
    this.startEid = startEid;
    this.channelId = otherId;
    this.index = index;
    this.name = targetName;
    this.timeout = timeout;
    this.lastEid = lastEid;
  }

  public int getIndex() {
    return index;
  }

  public SequencedEvent getOwner() {
    return owner;
  }

  public long getLastEid() {
    return lastEid;
  }

  public long getStartEid() {
    return startEid;
  }

  public long getChannelId() {
    return channelId;
  }

  public void setOwner(SequencedEvent owner) {
    this.owner = owner;
  }

  public void setFlags2(long flags2) {
    this.flags2 = flags2;
  }

  public long getFlags2() {
    return flags2;
  }

  public Connection getTarget() {
    return target;
  }

  public void setTarget(Connection target) {
    this.target = target;
  }

  public Object getAttachment() {
    return attachment;
  }

  public void setAttachment(Object attachment) {
    this.attachment = attachment;
  }

  public String getName() {
    return name;
  }

  public long getTimeout() {
    return timeout;
  }

  protected void readBody(BinaryReader input) throws IOException, ClassNotFoundException {
    super.readBody(input);
    this.index = input.readInt();
    this.channelId = input.readLong();
    this.startEid = input.readLong();
    this.name = input.readString();
    this.timeout = input.readLong();
    this.lastEid = input.readLong();

    if (input.readBoolean()) {owner = (SequencedEvent) input.readObject();}
    else {owner = null;}

  }

  protected void writeBody(EncodingOutputStream output) throws IOException {
    super.writeBody(output);
    output.writeInt(this.index);
    output.writeLong(this.channelId);
    output.writeLong(this.startEid);
    output.writeString(this.name);
    output.writeLong(this.timeout);
    output.writeLong(this.lastEid);
    if (owner != null) {
      output.writeBoolean(true);
      output.writeEvent(owner);
    } else {
      output.writeBoolean(false);
    }
  }
}
