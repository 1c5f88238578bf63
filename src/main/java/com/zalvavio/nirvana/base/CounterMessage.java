package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 *     Message which contains a counter value and a size.
 */
public class CounterMessage extends SequencedMessage
{
    /**
     * Both fields start at zero, so an unset message sends 0 and 0.
     */
    private long count = 0L;
    private int size = 0;

    public Packet newInstance() {
        return new CounterMessage();
    }

    /** Constructor for serialisation */
    public CounterMessage()
    {
        // Type 67 is set by the only constructor.
        super(EventType.CLIENT_HEARTBEAT);
    }

    /**
     * Method to get a size.
     * @return The size.
     */
    public int getSize2() 
    {
        return this.size;
    }

    /**
     * Method to set a size.
     * @param size # The size to set.
     */
    public void setSize(int size) 
    {
        this.size = size;
    }

    /**
     * Method to get counter value.
     * @return The counter.
     */
    public long getCount() 
    {
        return this.count;
    }

    /**
     * Method to set a counter.
     * @param count # Counter value to set
     */
    public void setCount(long count) 
    {
        this.count = count;
    }

    /**
     * Read from the binary stream
     * @param in Stream to read from
     */
    protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
    {
        // Read the super classes information
        super.readBody(in);

        // Read the count
        this.count = in.readLong();

        // Read the size
        this.size = in.readInt();
    }

    /**
     * Write this to the binary stream
     * @param out Stream to write to
     */
    protected void writeBody(EncodingOutputStream out) throws IOException 
    {
        // Write the super classes information
        super.writeBody(out);

        // Write the count
        out.writeLong(this.count);

        // Write the size
        out.writeInt(this.size);
    }
}
