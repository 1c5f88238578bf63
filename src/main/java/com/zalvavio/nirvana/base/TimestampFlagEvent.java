package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 * Channel event carrying a timestamp and a flag.
 */
public class TimestampFlagEvent extends ChannelEvent
{
    /**
     * Written after the inherited EID; the flag follows it.
     */
    long stamp;
    boolean flag;

    public Packet newInstance() {
        return new TimestampFlagEvent();
    }

    /** Constructor for serialisation */
    public TimestampFlagEvent()
    {
    }

    /**
     * Constructor for a timestamp event
     * @param eid The EID of the event
     * @param stamp    The new timestamp to set for this event
     * @param flag The flag
     */
    public TimestampFlagEvent(long eid, long stamp, boolean flag)
    {
        // The type is fixed at 90; eid becomes the inherited EID.
        super(EventType.QUEUE_TRANSACTION,eid);
        this.stamp  = stamp;
        this.flag   = flag;
    }

    /**
     * Accessor
     * @return The timestamp
     */
    public long getStamp()
    {
        // This is the stamp from the body, not the inherited EID.
        return this.stamp;
    }

    /**
     * Accessor
     * @return The flag
     */
    public boolean isFlag()
    {
        return this.flag;
    }

    /**
     * Read from the binary stream
     * @param in Stream to read from
     */
    protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
    {
        // Read this super classes information
        super.readBody(in);

        // Read our time stamp
        this.stamp = in.readLong();

        // Read our the flag bool
        this.flag = in.readBoolean();
    }

    /**
     * Write this to the binary stream
     * @param out Stream to write to
     */
    protected void writeBody(EncodingOutputStream out) throws IOException 
    {
        // Write super class info
        super.writeBody(out);

        // Write our stamp
        out.writeLong(this.stamp);

        // Write our flag
        out.writeBoolean(this.flag);
    }
}
