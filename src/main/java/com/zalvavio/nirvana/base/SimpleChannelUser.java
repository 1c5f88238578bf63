package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 *     Class that constructs a ChannelUser of type 2.
 */
public class SimpleChannelUser extends ChannelUser
{
    /**
     * Adds no fields, so its wire format matches ChannelUser exactly.
     */
    public Packet newInstance() {
        return new SimpleChannelUser();
    }

    /** Constructor for serialisation */
    public SimpleChannelUser()
    {
    }

    /**
     * Constructor for a simple channel user with the specific attributes.
     * @param a # The attributes for this user.
     */
    public SimpleChannelUser(nChannelAttributes a)
    {
        // Type 2 is the only thing that tells this apart from other ChannelUser kinds.
        super(EventType.DELETE, a);
    }

    /**
     * Read from the binary stream
     * @param in Stream to read from
     */
    protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
    {
        // Read the super classes information
        super.readBody(in);
    }

    /**
     * Write this to the binary stream
     * @param out Stream to write to
     */
    protected void writeBody(EncodingOutputStream out) throws IOException 
    {
        // Write the super classes information
        super.writeBody(out);
    }
}
