package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 * A special event to enable or disable the listening to connections to a
 * channel.
 */
public class ConnectionListener extends ChannelEvent
{
  private boolean enabled;
    
    /**
     * Creates an empty object.
     */
    public ConnectionListener() 
    {
        super();
    }

    public Packet newInstance()
    {
        return new ConnectionListener();
    }

  public ConnectionListener(nChannelAttributes attrs, boolean enabled)  
  {
    super(EventType.CONNECTION_LISTENER, attrs.getUniqueId());
    this.enabled = enabled;
  }

  /**
   * Returns true if connection listening is enabled.
   */
  public boolean isEnabled()
  {
    return enabled;
  }
    
  public boolean isAsyncFlag()
  {
        return false;
  }

    /**
     * Internal use only.
     */
    protected void readBody(BinaryReader input) throws IOException, ClassNotFoundException
    {
        super.readBody(input);
        this.enabled = input.readBoolean();
    }

    /**
     * Internal use only.
     */
    protected void writeBody(EncodingOutputStream output) throws IOException
    {
        super.writeBody(output);
        output.writeBoolean(enabled);
    }
}
