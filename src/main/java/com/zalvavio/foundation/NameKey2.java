package com.zalvavio.foundation;

import com.zalvavio.foundation.base.AbstractStreamHandler;
import com.zalvavio.foundation.base.ProtocolConstants;

import java.io.IOException;

/**
 * Case-insensitive key: the name is lowercased, and both equality and the hash come from the
 * lowercased text.
 */
public class NameKey2 extends AbstractStreamHandler
{
	private String name4 = null;
    private byte[] nameBytes = null;
    private int hash;

    public NameKey2(String name)
    {
        try
        {
            // Any failure here, including a null name, is logged and leaves the fields unset.
            name4 = name.toLowerCase();
            hash = name4.hashCode();
            nameBytes = name4.getBytes(ProtocolConstants.ENCODING);
        }
        catch (Throwable t)
        {
            Logger.log(3,t);
        }
    }

    /**
     * nameBytes stays null here, so writeTo and serializedSize need readFrom first.
     */
    public NameKey2()
    {
        name4 = new String("anonymous");
        hash = name4.hashCode();
    }

    public String getName()
    {
        return this.name4;
    }
    public int hashCode()
    {
        return this.hash;
    }
    /**
     * Replaces the value returned by hashCode and written by writeTo; equals still compares names.
     */
    public void setCapacity(int c)
    {
        this.hash = c;
    }

    public String toString()
    {
        return name4;
    }
    
    public boolean equals(Object obj)
    {
        if ( obj instanceof NameKey2 )
        {
            NameKey2 other = (NameKey2) obj;
            return this.name4.equals(other.name4);
        }
        return false;
    }

     public void readFrom(BinaryReader input) throws IOException, ClassNotFoundException
    {
        nameBytes = input.readBytes();
        name4 = new String(nameBytes, ProtocolConstants.ENCODING);
        // The hash is taken from the stream, not recomputed from the name.
        hash = input.readInt();
    }


    public void writeTo(EncodingOutputStream output) throws IOException
    {
        output.writeByteArray(nameBytes);
        output.writeInt(hash);
    }

    public int serializedSize()
    {
    	// Length prefix, name bytes and hash. Example: a three-byte name gives 11.
    	return 4+nameBytes.length+4;
    }

}
