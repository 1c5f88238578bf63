package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 *     Class that constructs a ChannelUser of type 5.
 */
public class DefaultChannelUser extends ChannelUser
{
    /**
     * Adds no fields; only type 5 sets it apart from SimpleChannelUser.
     */
    public Packet newInstance() {
        return new DefaultChannelUser();
    }

    /** Constructor for serialisation */
    public DefaultChannelUser()
    {
    }

    /**
     * Constructor to create an DefaultChannelUser with the attributes.
     * @param a # The attributes for this DefaultChannelUser.
     */
    public DefaultChannelUser(nChannelAttributes a)
    {
        // Type 5 is fixed here; the attributes are passed through unchanged.
        super(EventType.FIND,a);
    }

    /**
     * Read from the binary stream
     * @param in Stream to read from
     */
    protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
    {
        // read in the super classes info
        super.readBody(in);
    }

    /**
     * Write this to the binary stream
     * @param out Stream to write to
     */
    protected void writeBody(EncodingOutputStream out) throws IOException 
    {
        // Write super class info
        super.writeBody(out);
    }
}
