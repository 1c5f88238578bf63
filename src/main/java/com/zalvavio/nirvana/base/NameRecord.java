/*
 * Holds a single string in a TYPE_47 packet. setValue stores it, and the body is just that one
 * string in both directions.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

public class NameRecord extends Packet
{
  private String value;

  protected void writeBody(EncodingOutputStream out)
    throws IOException
  {
    out.writeString(this.value);
  }

  protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException
  {
    this.value = in.readString();
  }

  public Packet newInstance()
  {
    return new NameRecord();
  }

  /**
   * newInstance goes through this constructor, so a rebuilt record has the TYPE_47 type before
   * readBody sets its value.
   */
  public NameRecord()
  {
    super(EventType.TYPE_47);
  }

  public String getValue() {
    return this.value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
