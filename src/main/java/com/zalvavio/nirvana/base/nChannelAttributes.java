/*
 * Holds one channel's settings: name, capacity, TTL, type, mode, realm, publish keys, external
 * flag, creation time and a unique id. The setters for name, capacity, TTL, type and mode reject
 * bad values with nIllegalArgumentException. setName also caches the name's encoded bytes, which
 * writeTo and getSerializedSize rely on. readFrom and writeTo carry the fields in one shared
 * order. equals and lessThan rank instances by uniqueId, compared against a Long, another instance
 * or an nClientChannelList through compareKey.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.foundation.Keyed;
import com.zalvavio.foundation.base.AbstractStreamHandler;
import com.zalvavio.foundation.base.ProtocolConstants;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelPublishKeys;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.io.IOException;
import java.util.Vector;

/**
 * Channel settings keyed and ordered by uniqueId.
 */
public class nChannelAttributes extends AbstractStreamHandler implements Keyed
{
  /**
   * Zero is the default and is allowed. setCapacity rejects only negatives.
   */
  protected int maxEvents = 0;
  protected long ttl = 0L;
  protected int channelType = nConstants.CHAN_RELIABLE;
  protected String channelName;
  /**
   * The encoded form of channelName, kept in step by setName and readFrom. It must be set before
   * writeTo or getSerializedSize runs.
   */
  protected byte[] nameBytes;
  protected nRealm realm;

  protected Vector listeners = null;
  /**
   * Stays -1 until setUniqueId, the copy constructor or readFrom assigns it.
   */
  protected long uniqueId = -1L;
  protected int channelMode = nConstants.CHAN_MODE_NORMAL;
  protected nChannelPublishKeys[] publishKeys = null;
  protected boolean external = false;
  protected long createdTime = -1L;

  public nChannelAttributes()
  {
  }

  /**
   * The name goes back through setName, so it is validated and re-encoded. getName must not be
   * null here, or new String throws. The publishKeys array and realm are shared by reference with
   * source, not copied.
   */
  public nChannelAttributes(nChannelAttributes source)
    throws nIllegalArgumentException
  {
    new nChannelAttributes();

    setName(new String(source.getName()));
    setTtl(source.getTtl());
    setCapacity(source.getCapacity());
    setChannelType(source.getChannelType());
    this.uniqueId = source.getUniqueId();
    this.external = source.external;
    this.channelMode = source.channelMode;
    this.createdTime = source.createdTime;
    this.publishKeys = source.publishKeys;
    this.realm = source.realm;
  }

  /**
   * Each setter validates in turn, so a bad later argument throws after earlier fields are already
   * set. The mode, unique id and realm keep their defaults.
   */
  public nChannelAttributes(String name, int count, long ttl, int channelType)
    throws nIllegalArgumentException
  {
    setName(name);
    setTtl(ttl);
    setCapacity(count);
    setChannelType(channelType);
  }

  public nChannelAttributes(String name, int count, long ttl, int channelType, nRealm realm)
    throws nIllegalArgumentException
  {
    setName(name);
    setTtl(ttl);
    setCapacity(count);
    setChannelType(channelType);
    setRealm(realm);
  }

  public void setCreatedTime(long createdTime)
  {
    this.createdTime = createdTime;
  }

  public long getCreatedTime()
  {
    return this.createdTime;
  }

  public void setExternal(boolean external)
  {
    this.external = external;
  }

  public boolean isExternal()
  {
    return this.external;
  }

  public void setPublishKeys(nChannelPublishKeys[] publishKeys)
  {
    this.publishKeys = publishKeys;
  }

  public nChannelPublishKeys[] getPublishKeys()
  {
    return this.publishKeys;
  }

  public void setCapacity(int maxEvents)
    throws nIllegalArgumentException
  {
    // Zero passes. Only negative values throw, and the message carries the bad value.
    if (maxEvents < 0) {
      throw new nIllegalArgumentException("nChannelAttributes: Illegal MaxEvents Value" + maxEvents);
    }

    this.maxEvents = maxEvents;
  }

  public int getCapacity()
  {
    return this.maxEvents;
  }

  public boolean hasRealm()
  {
    if (this.realm != null) {
      return true;
    }
    return false;
  }

  public void setTtl(long ttl)
    throws nIllegalArgumentException
  {
    if (ttl < 0L) {
      throw new nIllegalArgumentException("nChannelAttributes: Illegal TTL Value");
    }

    this.ttl = ttl;
  }

  public long getTtl()
  {
    return this.ttl;
  }

  public void setUniqueId(long id)
  {
    this.uniqueId = id;
  }

  public long getUniqueId()
  {
    return this.uniqueId;
  }

  public void setRealm(nRealm realm)
  {
    this.realm = realm;
  }

  public nRealm getRealm()
  {
    return this.realm;
  }

  public void setName(String name)
    throws nIllegalArgumentException
  {
    try
    {
      // The stored name is whatever nConstants.validate returns. Any exception from validation or
      // encoding is rethrown as nIllegalArgumentException without its cause.
      this.channelName = nConstants.validate(name);

      this.nameBytes = this.channelName.getBytes( ProtocolConstants.ENCODING);
    }
    catch (Exception e) {
      throw new nIllegalArgumentException("nChannelAttributes: Invalid name specified");
    }
  }

  /**
   * Unlike getName, throws instead of returning null when no name is set.
   */
  public String getFullName()
    throws nBaseClientException
  {
    if (this.channelName == null) {
      throw new nBaseClientException("nChannelAttributes: name not set");
    }

    return this.channelName;
  }

  public String getName()
  {
    return this.channelName;
  }

  public void setChannelType(int type)
    throws nIllegalArgumentException
  {
    // Only these four type constants are accepted. Anything else throws and leaves the current
    // type unchanged.
    if ((type != nConstants.CHAN_RELIABLE) && (type != nConstants.CHAN_PERSISTENT) && (type != nConstants.CHAN_MIXED) && (type != nConstants.CHAN_SIMPLE)) {
      throw new nIllegalArgumentException("nChannelAttributes: Illegal Channel Type !" + type);
    }
    this.channelType = type;
  }

  public void setChannelMode(int mode) throws nIllegalArgumentException
  {
    if ((mode != nConstants.CHAN_MODE_NORMAL) && (mode != nConstants.CHAN_MODE_QUEUE)) {
      throw new nIllegalArgumentException("nChannelAttributes: Illegal Channel Mode!" + mode);
    }
    this.channelMode = mode;
  }

  public int getChannelMode()
  {
    return this.channelMode;
  }

  public int getChannelType() {
    return this.channelType;
  }

  /**
   * Reads the fields in exactly the order writeTo writes them.
   */
  public void readFrom(BinaryReader in) throws IOException, ClassNotFoundException
  {
    this.channelMode = in.readInt();
    this.maxEvents = in.readInt();
    this.channelType = in.readInt();
    this.uniqueId = in.readLong();

    this.ttl = in.readLong();

    this.nameBytes = in.readBytes();
    this.channelName = new String(this.nameBytes,  ProtocolConstants.ENCODING);
    try
    {
      // The decoded name is sent through setName so it is validated and nameBytes is re-encoded.
      // Any failure surfaces as an IOException.
      setName(this.channelName);
    } catch (Exception e) {
      throw new IOException("Read null channel name from event stream");
    }
    boolean hasRealm = in.readBoolean();
    if (hasRealm) {
      this.realm = new nRealm();
      this.realm.readFrom(in);
    }

    // A negative count is rejected. A count of zero leaves publishKeys as it was, which is null on
    // a fresh instance.
    int keyslen = in.readInt();
    if (keyslen < 0) {
      throw new IOException("Invalid publish key count read from event stream");
    }
    if (keyslen != 0) {
      Vector keys = new Vector();
      for (int i = 0; i < keyslen; i++) {
        String keyName = in.readString();
        int keyDepth = in.readInt();
        nChannelPublishKeys key = null;
        try {
          // A key whose constructor throws is stored as null, so the array still has one slot for
          // each counted entry.
          key = new nChannelPublishKeys(keyName, keyDepth);
        }
        catch (Exception e)
        {
        }
        keys.addElement(key);
      }
      this.publishKeys = new nChannelPublishKeys[keys.size()];
      keys.copyInto(this.publishKeys);
    }

    this.external = in.readBoolean();
    this.createdTime = in.readLong();
  }

  public void writeTo(EncodingOutputStream out) throws IOException
  {
    out.writeInt(this.channelMode);
    out.writeInt(this.maxEvents);
    out.writeInt(this.channelType);
    out.writeLong(this.uniqueId);

    out.writeLong(this.ttl);

    // The name goes out as the bytes cached by setName or readFrom, not re-encoded here.
    out.writeByteArray(this.nameBytes);
    // A single boolean tells readFrom whether realm data follows.
    boolean hasRealm = this.realm != null;
    out.writeBoolean(hasRealm);
    if (hasRealm) {
      this.realm.writeTo(out);
    }
    // A null key array goes out as count 0, which readFrom reads back as no keys.
    if (this.publishKeys != null) {
      out.writeInt(this.publishKeys.length);
      for (int i = 0; i < this.publishKeys.length; i++) {
        out.writeString(this.publishKeys[i].getName());
        out.writeInt(this.publishKeys[i].getDepth());
      }
    } else {
      out.writeInt(0);
    }
    out.writeBoolean(this.external);
    out.writeLong(this.createdTime);
  }

  // estimated size of the serialized form
  public int getSerializedSize() {
    // The fixed parts sum to 34, and the name adds its byte length. A 10-byte name gives 44.
    // nameBytes must be set, or this throws NullPointerException.
    int len = 0;
    len += 4;
    len += 4;
    len += 4;
    len += 8;
    len += 8;
    len++;
    len += 4 + this.nameBytes.length;
    len++;
    if (this.realm != null);
    return len;
  }

  public String toString()
  {
    // An unnamed instance prints as an empty string.
    if (this.channelName == null) {
      return "";
    }

    String msg = "Channel Name = ";
    msg = msg + this.channelName + "\n";
    msg = msg + " realm = " + this.realm + "\n";

    msg = msg + " ttl = " + this.ttl + "\n";
    msg = msg + " max events " + this.maxEvents + "\n";
    msg = msg + " type = ";
    if (this.channelType == nConstants.CHAN_RELIABLE)
      msg = msg + "NORMAL\n";
    else if (this.channelType == nConstants.CHAN_PERSISTENT)
      msg = msg + "PERSISTENT\n";
    else if (this.channelType == nConstants.CHAN_MIXED)
      msg = msg + "MIXED\n";
    else if (this.channelType == nConstants.CHAN_SIMPLE)
      msg = msg + "SIMPLE\n";
    else {
      msg = msg + "UNKNOWN\n";
    }
    if (getChannelMode() == nConstants.CHAN_MODE_QUEUE)
      msg = msg + "is a Queue \n"; else {
      msg = msg + "is a Channel \n";
    }

    // This line follows hasRealm(), which checks for a realm, not the external field.
    if (hasRealm())
      msg = msg + "Is External";
    else {
      msg = msg + "Is Not External";
    }
    // No separator precedes this text, so it runs straight on from the external text.
    msg = msg + "Unique Id = " + getUniqueId();
    return msg;
  }

  public boolean equals(Object o)
  {
    // Equal means compareKey gives zero, so an object of an unhandled type, which compareKey
    // scores as 1, is never equal.
    if (compareKey(o) == 0L) {
      return true;
    }
    return false;
  }

  public boolean lessThan(Object o)
  {
    if (compareKey(o) < 0L) {
      return true;
    }
    return false;
  }

  /**
   * Returns this id minus the other's id for a Long, another instance or an nClientChannelList,
   * and 1 for anything else. For example, ids 5 and 7 give -2, so lessThan is true and equals is
   * false.
   */
  private long compareKey(Object o)
  {
    if ((o instanceof Long)) {
      Long tmp = (Long)o;
      return this.uniqueId - tmp.longValue();
    }
    if ((o instanceof nChannelAttributes)) {
      nChannelAttributes tmp = (nChannelAttributes)o;
      return this.uniqueId - tmp.uniqueId;
    }
    if ((o instanceof nClientChannelList)) {
      nClientChannelList tmp = (nClientChannelList)o;
      return this.uniqueId - tmp.getChannelAttributes().getUniqueId();
    }
    return 1L;
  }

  /**
   * Compares directly against a raw id, with no boxing or type checks.
   */
  public boolean equals(long id)
  {
    if (this.uniqueId == id) {
      return true;
    }
    return false;
  }

  public boolean lessThan(long id) {
    if (this.uniqueId < id) {
      return true;
    }
    return false;
  }
}
