package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 *     This class represents an event which contains start and end information.
 */
public class RangeEvent extends ChannelEvent
{
    /**
     * Written right after the EID and before end.
     */
    protected long start;
    protected long end;

    public Packet newInstance() {
        return new RangeEvent();
    }

    /** Constructor for serialisation */
    public RangeEvent()
    {
    }

    /**
     * Constructor that takes a channels EID, start, and end.
     * @param eid The channel EID.
     * @param start The start long value.
     * @param end The end long value.
     */
    public RangeEvent(long eid, long start, long end)
    {
        // Type 15; eid goes to the inherited value field.
        super(EventType.ABORT, eid);

        this.start  = start;
        this.end    = end;
    }

    public long getStart() 
    {
        return this.start;
    }

    /**
     * Returns end, not start or the EID.
     */
    public long getTimeStamp() 
    {
        return this.end;
    }

    /**
     * Changes end, the same field that getTimeStamp returns.
     */
    public void setTimeStamp(long newValue) 
    {
        this.end = newValue;
    }

    /**
     * Read from the binary stream
     * @param in Stream to read from
     */
    protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
    {
        // Read the super classes information
        super.readBody(in);

        // Read the start value
        this.start = in.readLong();

        // Read the end value
        this.end = in.readLong();
    }

    /**
     * Write this to the binary stream
     * @param out Stream to write to
     */
    protected void writeBody(EncodingOutputStream out) throws IOException 
    {
        // Order on the wire is EID, start, end; readBody expects the same.
        super.writeBody(out);

        // Write the start value
        out.writeLong(this.start);

        // Write the end value
        out.writeLong(this.end);
    }
}
