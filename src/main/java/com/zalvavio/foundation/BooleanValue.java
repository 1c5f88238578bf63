/*
 * Wraps one boolean that is written with writeBoolean and read with readBoolean, where any byte
 * other than 1 reads back as false. It reports type id 1, and isActive returns the stored value.
 */
package com.zalvavio.foundation;

import com.zalvavio.foundation.base.AbstractStreamHandler;

import java.io.IOException;

public class BooleanValue extends AbstractStreamHandler implements Activatable
{
    private boolean value = false;

    public BooleanValue(boolean value)
    {
        this.value = value;
    }
    
    public BooleanValue()
    {
    }

    public void readFrom(BinaryReader input) throws IOException, ClassNotFoundException
    {
        value = input.readBoolean();
    }

    public void writeTo(EncodingOutputStream output) throws IOException
    {
        output.writeBoolean(value);
    }
    public int typeId()
    {
        return 1;
    }
    public boolean isActive()
    {
        return value;
    }

}
