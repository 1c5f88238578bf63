/*
 * One name component, kept as a lowercased string with its encoded bytes and a hash. It serializes
 * as a byte array followed by an int hash. readFrom takes the hash from the stream instead of
 * recomputing it, and setHash can replace it. equals compares only the names, while hashCode
 * returns the stored hash.
 */
package com.zalvavio.foundation;

import com.zalvavio.foundation.base.AbstractStreamHandler;
import com.zalvavio.foundation.base.ProtocolConstants;

import java.io.IOException;

public class NameKey extends AbstractStreamHandler
{
	private String name = null;
    private byte[] nameBytes = null;
    private int hash;

    public NameKey(String name)
    {
        try
        {
            // Lowercasing makes "Foo" and "foo" equal keys. If anything here throws, for example
            // on a null name, the failure is logged and fields set after that point stay unset.
            this.name = name.toLowerCase();
            hash = this.name.hashCode();
            nameBytes = this.name.getBytes(ProtocolConstants.ENCODING);
        }
        catch (Throwable t)
        {
            Logger.log(Logger.FAILURE,t);
        }
    }

    public NameKey()
    {
        // The no-argument form starts as "anonymous" with no encoded bytes; readFrom fills in all
        // three fields.
        name = new String("anonymous");
        hash = name.hashCode();
    }

    public String getName()
    {
        return this.name;
    }
    public int hashCode()
    {
        return this.hash;
    }
    public void setHash(int hash)
    {
        this.hash = hash;
    }

    public String toString()
    {
        return name;
    }
    
    public boolean equals(Object obj)
    {
        if ( obj instanceof NameKey )
        {
            NameKey other = (NameKey) obj;
            return this.name.equals(other.name);
        }
        return false;
    }

     public void readFrom(BinaryReader input) throws IOException, ClassNotFoundException
    {
        nameBytes = input.readBytes();
        name = new String(nameBytes, ProtocolConstants.ENCODING);
        // The hash is taken as written by the sender, not derived from the name just read.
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
    	return INT_WIDTH+nameBytes.length+INT_WIDTH;
    }

}
