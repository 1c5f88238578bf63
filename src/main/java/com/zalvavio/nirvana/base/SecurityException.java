/*
 * Carries the text of a security failure for one request id, encoded as one string after the
 * superclass body. Inside this package the name hides java.lang.SecurityException, so code here
 * that refers to the JDK class needs its full name.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

public class SecurityException extends SequencedMessage
{

  private String message;

  public Packet newInstance()
  {
    return new SecurityException();
  }

    public SecurityException()
  {
    super();
  }

    public SecurityException(String cause, int reqId)
  {
    super(EventType.SECURITY_EXCEPTION, reqId);
    this.message = cause;
  }

    public String getMessage()
  {
    return message;
  }


  /**
   * Internal use only.
   */
  protected void readBody(BinaryReader input) throws IOException, ClassNotFoundException
    {
        super.readBody(input);
    message = input.readString();
  }


  /**
   * Internal use only.
   */

    protected void writeBody(EncodingOutputStream output) throws IOException
  {
    super.writeBody(output);
    output.writeString(message);
  }

}
