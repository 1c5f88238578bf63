/*
 * Signals that the server is disconnecting. It has no fields of its own, so both body methods only
 * call SequencedMessage.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 * Disconnection message from the server.
 */

public class ServerDisconnect extends SequencedMessage
{
    
  public ServerDisconnect() 
  {
    // Unlike most packets here, the no-argument constructor sets the type, so instances from
    // newInstance already carry SERVER_DISCONNECT.
    super(EventType.SERVER_DISCONNECT);
  }
    
    public Packet newInstance() {
        return new ServerDisconnect();
    }

  protected void readBody(BinaryReader input) throws IOException, ClassNotFoundException
  {
    super.readBody(input);
  }
  
  public boolean isAsyncFlag()
  {
    return false;
  }
  
  protected void writeBody(EncodingOutputStream output) throws IOException
  {
    super.writeBody(output);
  }
}
