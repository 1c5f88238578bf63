/*
 * Holds three ints in a HEARTBEAT packet, written and read in the order first, second, third. Only
 * first has a getter.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

public class IntTriple extends Packet
{
  private int first;
  private int second;
  private int third;

  public Packet newInstance()
  {
    return new IntTriple();
  }

  /**
   * Sets the HEARTBEAT type even with no arguments, so instances made by newInstance are already
   * typed and hold zeros until readBody fills them.
   */
  public IntTriple()
  {
    super(EventType.HEARTBEAT);
  }

  public int getFirst()
  {
    return this.first;
  }

  public IntTriple(int first, int second, int third)
  {
    super(EventType.HEARTBEAT);
    this.first = first;
    this.second = second;
    this.third = third;
  }

  protected void readBody(BinaryReader in) throws IOException,
    ClassNotFoundException
  {
    this.first = in.readInt();
    this.second = in.readInt();
    this.third = in.readInt();
  }

  protected void writeBody(EncodingOutputStream out) throws IOException
  {
    out.writeInt(this.first);
    out.writeInt(this.second);
    out.writeInt(this.third);
  }
}
