package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 *     This class exposes a reset event, an event whose
 * async flag is always false.
 */
public class ValueResetEvent extends ChannelEvent 
{
    /**
     * Kept separate from the inherited EID; written after it.
     */
    private long value2;

    public Packet newInstance() {
        return new ValueResetEvent();
    }

    /** Constructor for serialisation */
    public ValueResetEvent()
    {
    }

    /**
        * Constructor
        * @param eid The event ID.
        * @param value The long value to pass with the event
        */
    public ValueResetEvent(long eid, long value)
    {
        // Type 17; eid is the EID and value is the extra long.
        super(EventType.UNSUBSCRIBE, eid);
        this.value2 = value;
    }

    /**
     * Always false, whatever else the event holds.
     */
    public boolean isAsyncFlag() 
    {
        return false;
    }

    public void setValue(long newValue) 
    {
        this.value2 = newValue;
    }

    public long getValue2() 
    {
        return value2;
    }

    /**
     * Read from the binary stream
     * @param in Stream to read from
     */
    protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
    {
        // Read the super classes information
        super.readBody(in);

        // Read our value
        this.value2 = in.readLong();
    }

    /**
     * Write this to the binary stream
     * @param out Stream to write to
     */
    protected void writeBody(EncodingOutputStream out) throws IOException 
    {
        // The EID goes first, so readers take value2 from the second long.
        super.writeBody(out);

        // Write our value
        out.writeLong(this.value2);
    }
}
