package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 *     Class that constructs a ChannelRangeUser.
 * Derived from ChannelUser with the addition of a start and end value.
 */
public class ChannelRangeUser extends ChannelUser 
{

    /** The start of the range */
    protected long start = -1;

    /** The end of the range */
    protected long end = -1;

    public Packet newInstance() {
        return new ChannelRangeUser();
    }

    /** Constructor for serialisation */
    public ChannelRangeUser()
    {
        // Both fields already start at -1, so a serialisation instance keeps -1 until readBody
        // runs.
        this.start  = -1;
    }

    /**
     * Constructor to create a ChannelRangeUser with start and end of -1.
     * @param a The attributes of the user.
     */
    public ChannelRangeUser(nChannelAttributes a)
    {
        // -1 for both start and end.
        this(a, -1, -1);
    }

    /**
     * Constructor to create a ChannelRangeUser with an end of -1.
     * @param a The attributes of the user.
     * @param start The start value.
     */
    public ChannelRangeUser(nChannelAttributes a, long start)
    {
        // -1 stands for an end that was not given.
        this(a, start, -1);
    }

    /**
     * Constructor to create a ChannelRangeUser with the specific start
     * and end.
     * 
     * @param a # The attributes for the user.
     * @param start Start from which the channel range user starts on.
     * @param end The end id.
     */
    public ChannelRangeUser(nChannelAttributes a, long start, long end)
    {
        // Type 1 marks a ranged channel user.
        super(EventType.MAKE, a);
        this.start  = start;
        this.end= end;
    }

    /**
     * Accessor
     * @return The start value
     */
    public long getStart() 
    {
        return this.start;
    }

    /**
     * Accessor
     * @return The end value
     */
    public long getEnd() 
    {
        return this.end;
    }

    /**
     * Read from the binary stream
     * @param in Stream to read from
     */
    protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
    {
        // Read the super classes information
        super.readBody(in);

        // Read the start and end values
        this.start = in.readLong();
        // Read after start; the order must match writeBody.
        this.end   = in.readLong();
    }

    /**
     * Write this to the binary stream
     * @param out Stream to write to
     */
    protected void writeBody(EncodingOutputStream out) throws IOException 
    {
        // Write the super classes information 
        super.writeBody(out);

        // Write the start and end values
        out.writeLong(this.start);
        out.writeLong(this.end);
    }
}
