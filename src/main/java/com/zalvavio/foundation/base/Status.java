/*
 * Exactly two instances, OK and FAIL; the private constructor allows no others, so comparing by
 * identity is enough.
 */
package com.zalvavio.foundation.base;

public class Status
{
  public static final Status OK = new Status("OK");
  public static final Status FAIL = new Status("FAIL");
  private final String text;

  private Status(String string)
  { text = string; }

  public String toString()
  { return text; }
}
