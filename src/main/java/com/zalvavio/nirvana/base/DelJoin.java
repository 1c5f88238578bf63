/*
 * Requests removal of a join, identified either by a name or by a channel attributes object. The
 * wire form always writes the name, followed by a flagged attributes block. On reading, a present
 * block clears the name, so only one identifier is kept.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 * A request to delete a join.
 */

public class DelJoin extends ChannelEvent
{
  private String name;
    private nChannelAttributes attributes;

    /**
     * Create an empty object.
     */

    public DelJoin()
    {
    super();
    }
    
    public Packet newInstance()
    {
        return new DelJoin();
    }

  public DelJoin(String name, nChannelAttributes attributes)
  {
    super(EventType.DEL_JOIN, attributes.getUniqueId());
    this.name = name;
  }

  /**
   * myAttrs is stored as the payload, while the second attributes argument supplies the event's
   * channel id; name stays null.
   */
  public DelJoin(nChannelAttributes myAttrs, nChannelAttributes attributes)
  {
    super(EventType.DEL_JOIN, attributes.getUniqueId());
    this.attributes = myAttrs;
  }

  public String getName() 
  {
    return name;
    }
    
    public nChannelAttributes getAttributes()
    {
        return attributes;
    }

    /**
     * Internal use only.
     */
    
    protected void readBody(BinaryReader input) throws IOException, ClassNotFoundException
    {
        super.readBody(input);
        
    this.name = input.readString();

      if (input.readBoolean()) { 

        attributes = new nChannelAttributes();
        attributes.readFrom(input); 

        // Example: a message built with the second constructor is written with a null name and a
        // true flag, and it decodes with name null and attributes set.
        name = null;
      }

      }
  
    /**
     * Internal use only.
     */
    
    protected void writeBody(EncodingOutputStream output) throws IOException
    {
        super.writeBody(output);
    output.writeString(name);
    if (attributes != null)
    {
      output.writeBoolean(true); 
      attributes.writeTo(output);
    } 
    else
    {
      output.writeBoolean(false);
      }
  }    
}
