/*
 * Lets an object write itself to an EncodingOutputStream and rebuild itself from a BinaryReader;
 * the constants give the byte widths of encoded fields.
 */
package com.zalvavio.foundation.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

public interface Streamable
{
  /**
   * Several names share one value: ints take 4 bytes, longs 8 and single bytes 1.
   */
  public static final int BYTE_WIDTH = 1;
  public static final int INT_WIDTH = 4;
  public static final int LONG_WIDTH = 8;
  public static final int INT_SIZE = 4;
  public static final int LONG_SIZE = 8;
  public static final int INT_LENGTH = 4;
  public static final int INT_COUNT = 4;
  public static final int BYTE_COUNT = 1;

  public void writeTo(EncodingOutputStream stream)
    throws IOException;

  public void readFrom(BinaryReader reader)
    throws IOException, ClassNotFoundException;
}
