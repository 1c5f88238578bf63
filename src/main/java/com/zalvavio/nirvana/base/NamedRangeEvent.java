package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 * Channel event describing a named range: a key, a name, an offset,
 * a length and whether the range is closed.
 */
public class NamedRangeEvent extends ChannelEvent 
{
    /**
     * Written second on the wire, after key.
     */
    protected String name;
    protected long key;
    /**
     * Not part of the wire format, so after readBody isAsyncFlag reports true unless setEnabled is
     * called.
     */
    protected boolean enabled = true;
    protected boolean closed = false;
    protected long offset;
    protected long length;

    public Packet newInstance() {
        return new NamedRangeEvent();
    }

    public NamedRangeEvent() 
    {
    }

    public NamedRangeEvent(nChannelAttributes channel, long key, String name, long offset, long length, boolean isClosed)
    {
        // Type 12; the unique id of channel becomes the EID, so channel must not be null.
        super(EventType.SUBSCRIBE, channel.getUniqueId());
        
        this.name = name;
        this.key = key;
        this.offset = offset;
        this.length = length;
        this.closed = isClosed;
    }
    
    /**
     * Key of a named range 
     * 
     * @return key The key to this named range.
     */
    public long getKey() 
    {
        return this.key;
    }

    /**
     * Set the key on the named range
     * 
     * @param key The key the set on this object
     */
    public void setKey(long key)  
    {
        this.key = key;
    }
    
    /**
     * Offset of this range
     * 
     * @return offset The offset of this range.
     */
    public long getOffset()  
    {
        return this.offset;
    }
    
    /**
     * Set the offset of this named range.
     * 
     * @param offset The offset to set.
     */
    public void setOffset(long offset)  
    {
        this.offset = offset;
    }

    /**
     * Length on this particular range
     * 
     * @return length The length of this object.
     */
    public long getLength()  
    {
        return this.length;
    }
    
    /**
     * Set the length of this object
     * 
     * @param length The length of this named range.
     */
    public void setLength(long length)  
    {
        this.length  = length;
    }
    
    /**
     * Name of this particular range, an empty string if none is set
     * 
     * @return name The name of this named range.
     */
    public String getName()  
    {
        // Replaces a null name with an empty string in the field. A later writeBody then sends the
        // empty string, not null.
        if(this.name==null) this.name = "";
        return this.name;
    }

    /**
     * Set the enabled status
     * 
     *  @param enabled Set the enabled status of this named range.
     */
    public void setEnabled(boolean enabled) 
    {
        this.enabled = enabled;
    }
    
    /**
     * Get the enabled status
     * 
     *  @return enabled The enabled status of this object
     */
    public boolean isAsyncFlag() 
    {
        // Returns the enabled field, which is set only through setEnabled.
        return this.enabled;
    }
    
    /**
     * Check whether the event is closed
     * 
     * @return boolean Whether this object is closed
     */
    public boolean isClosed() 
    {
        // The only flag carried on the wire; enabled is not.
        return this.closed;
    }
    
    /**
     * Read from the binary stream
     * @param in Stream to read from
     */
    protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
    {
        // Read the super classes information
        super.readBody(in);

        // Read key for this named range
        this.key    = in.readLong();

        // Read name for this named range
        this.name   = in.readString();

        // Read the offset for this named range
        this.offset = in.readLong();

        // Read the length for this named range
        this.length = in.readLong();

        // Read whether or not the range is closed
        this.closed = in.readBoolean();
    }

    /**
     * Write this to the binary stream
     * @param out Stream to write to
     */
    protected void writeBody(EncodingOutputStream out) throws IOException 
    {
        // Write super classes information
        super.writeBody(out);

        // Write key for this named range
        out.writeLong(this.key);

        // Write the name for this named range
        out.writeString(this.name);

        // Write the offset for this named range
        out.writeLong(this.offset);

        // Write the length of this named range
        out.writeLong(this.length);

        // Write whether or not the range is closed
        out.writeBoolean(this.closed);
    }
}
