package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 * This class is the base for channel events.
 * Every ChannelEvent carries an EID.
 */
public abstract class ChannelEvent extends SequencedMessage 
{
    /** The EID for this object */
    protected long value;

    /**
     * Constructor for serialisation
     */
    public ChannelEvent()
    {
    }

    /**
     * Constructor for a {@link ChannelEvent} with the specified eid
     * @param type The type of this channel event
     * @param eid The EID for this object
     */
    public ChannelEvent(int type, long eid)
    {
        super(type);
        // The EID shares the field that getValue returns.
        this.value = eid;
    }

    /**
        * Accessor
        * @return The EID for this event
        */
    public long getValue()
    {
        return this.value;
    }

    /**
     * Read from the binary stream
     * @param in Stream to read from
     */
    protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
    {
        // Read our super classes data
        super.readBody(in);

        // Read the EID for this object
        this.value = in.readLong();
    }

    /**
     * Write this to the binary stream
     * @param out Stream to write to
     */
    protected void writeBody(EncodingOutputStream out) throws IOException 
    {
        // Write our super classes information
        super.writeBody(out);
        
        // Write our EID
        out.writeLong(this.value);
    }
}
