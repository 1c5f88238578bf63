/*
 * Carries a request to iterate over one channel: a mode, a position, a timeout, a selector, a
 * subscription id and a base id, plus an optional owning event. writeBody and readBody carry only
 * these fields and the owner, in the same order. Target, attachment and flags2 are never encoded,
 * so each side sets them through the setters after decoding.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.Connection;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 * <code>ChannelIterate</code> carries the position and target of an iteration over a channel.
 */

public class ChannelIterate extends ChannelEvent {
  /**
   * Values stored in mode; this class only stores and carries them and does not interpret them.
   */
  public static final int MODE_FIRST = 0;
  public static final int MODE_LAST = 1;
  public static final int MODE_NEXT = 2;
  public static final int MODE_PREVIOUS = 3;

  private long position;
  private SequencedEvent owner;
  private long timeout;
  private int mode;
  private long flags2;
  /**
   * target, attachment and flags2 are not written by writeBody, so a decoded instance has them
   * unset until a setter runs.
   */
  private Connection target;
  private String selector;
  private Object attachment;
  private long subscriptionId;
  private long baseId;

  public Packet newInstance() {
    return new ChannelIterate();
  }

  protected ChannelIterate() {
    super();
  }

  public ChannelIterate(nChannelAttributes attrs, long position, long timeout, int mode,
                        String selector, long subscriptionId, long baseId) {
    // The unique id from attrs becomes the event's channel id. owner stays null until setOwner is
    // called, so writeBody sends a false flag for it.
    super(EventType.CHANNEL_ITERATE, attrs.getUniqueId());
    this.timeout = timeout;
    this.position = position;
    this.mode = mode;
    this.selector = selector;
    this.subscriptionId = subscriptionId;
    this.baseId = baseId;
  }

  public int getMode() {
    return mode;
  }

  public SequencedEvent getOwner() {
    return owner;
  }

  public long getBaseId() {
    return baseId;
  }

  public long getTimeout() {
    return timeout;
  }

  public long getPosition() {
    return position;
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

  public String getSelector() {
    return selector;
  }

  public long getSubscriptionId() {
    return subscriptionId;
  }

  protected void readBody(BinaryReader input) throws IOException, ClassNotFoundException {
    super.readBody(input);
    this.mode = input.readInt();
    this.position = input.readLong();
    this.timeout = input.readLong();
    this.selector = input.readString();
    this.subscriptionId = input.readLong();
    this.baseId = input.readLong();

    // The boolean matches writeBody: true means an owner event follows, and false leaves owner
    // null.
    if (input.readBoolean()) {owner = (SequencedEvent) input.readObject();}
    else {owner = null;}

  }

  /**
   * The field order here must match readBody exactly, because the reader takes the values by
   * position.
   */
  protected void writeBody(EncodingOutputStream output) throws IOException {
    super.writeBody(output);
    output.writeInt(this.mode);
    output.writeLong(this.position);
    output.writeLong(this.timeout);
    output.writeString(this.selector);
    output.writeLong(this.subscriptionId);
    output.writeLong(this.baseId);
    if (owner != null) {
      output.writeBoolean(true);
      output.writeEvent(owner);
    } else {
      output.writeBoolean(false);
    }
  }
}
