package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.foundation.Logger;

import java.io.IOException;

/**
 *     Base class for messages that carry channel attributes.
 */
public abstract class ChannelUser extends SequencedMessage
{
    /** The attributes for this user */
    protected nChannelAttributes attributes;

    /** Constructor for serialisation */
    public ChannelUser()
    {
    }

    /**
     *     Constructor to create a ChannelUser with the specific type, and attributes.
     * @param type The type of this ChannelUser.
     * @param a The attributes for this ChannelUser.
     */
    public ChannelUser(int type, nChannelAttributes a)
    {
        // Subclasses pass their own type id, for example 1, 2 or 5.
        super(type);
        try
        {
            // The attributes are held as given, not copied.
            this.attributes = a;
        }
        catch (Exception e)
        {
            Logger.defaultLogger.writeEntry(Logger.FAILURE, "nBaseUser error :"+e.toString());
        }
    }

    /**
     * Mutator
     * @param a  The attributes to set.
     */
    public void setAttributes(nChannelAttributes a)
    {
        try
        {
            this.attributes = a;
        }
        catch (Exception e)
        {
            Logger.defaultLogger.writeEntry(Logger.FAILURE, "nBaseUser error :"+e.toString());
        }
    }

    /**
     * Accessor
     * @return The attributes
     */ 
    public nChannelAttributes getAttributes()
    {
        try
        {
            return this.attributes;
        }
        catch (Exception e)
        {
            Logger.defaultLogger.writeEntry(Logger.FAILURE, "nBaseUser error :"+e.toString());
        }
        // Only reached after a caught exception; a normal call returns the field.
        return null;
    }

    /**
     * Read from the binary stream
     * @param in Stream to read from
     */
    protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
    {
        // Read the super class data
        super.readBody(in);

        // Reconstruct our attributes
        attributes = new nChannelAttributes();
        // A new nChannelAttributes replaces the field before it is filled, so earlier attributes
        // are dropped.
        attributes.readFrom(in);
    }

    /**
     * Write this to the binary stream
     * @param out Stream to write to
     */
    protected void writeBody(EncodingOutputStream out) throws IOException 
    {
        // Write the super class data
        super.writeBody(out);

        // Write the attributes
        attributes.writeTo(out);
    }
}
