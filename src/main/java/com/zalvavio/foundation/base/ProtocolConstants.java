/*
 * Holds the byte tags and sizes of a binary encoding, plus the charset name for strings, which is
 * chosen once when the class loads.
 */
package com.zalvavio.foundation.base;

public class ProtocolConstants
{
  public static final byte TAG_NULL = 0;
  public static final byte TAG_BOOLEAN = 1;
  public static final byte TAG_LONG = 20;
  public static final byte TAG_DOUBLE = 21;
  public static final byte TAG_STRING = 22;
  public static final byte TAG_BYTES = 23;
  public static final byte TAG_ARRAY = 24;
  public static final byte TAG_OBJECT = 25;
  public static final byte TYPE_LONG_ARRAY = 30;
  public static final byte TYPE_DOUBLE_ARRAY = 31;
  public static final byte TYPE_BOOLEAN_ARRAY = 32;
  public static final byte TYPE_INT_ARRAY = 33;
  public static final byte TYPE_FLOAT_ARRAY = 45;
  public static final byte TYPE_CHAR_ARRAY = 46;
  public static final byte TYPE_SHORT_ARRAY = 50;
  public static final int VERSION = 1;
  public static final int HEADER_SIZE = 4;
  public static final int FIELD_SIZE = 8;
  public static String ENCODING = detectEncoding();

  /**
   * Tries "UTF-8" and then "UTF8" and keeps the first name the runtime accepts; if neither works,
   * ENCODING is null and getBytes by name throws, so EncodedString falls back to the platform
   * charset.
   */
  private static String detectEncoding()
  {
    String result = "UTF-8";
    // getBytes throws for an unsupported name, so a call that returns shows the name is usable.
    try { result.getBytes(result); return result; }
    catch (Exception ex1)
    {
      result = "UTF8";
      try { result.getBytes(result); return result; }
      catch (Exception ex2)
      {
        System.out.println("Unable to set default encoding");

        result = null;
        return result;
      }
    }
  }
}
