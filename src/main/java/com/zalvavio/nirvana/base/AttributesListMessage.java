/*
 * Sequenced message of type CHANNEL_LIST that carries an optional name and a list of
 * nChannelAttributes. writeBody writes a presence boolean and the name, then an int count, then
 * each attribute's own encoding. readBody reads the same fields in the same order after the
 * superclass fields.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.foundation.RangeVector;

import java.io.IOException;

public class AttributesListMessage extends SequencedMessage
{
    /**
     * Null means no name; only the String constructor sets it.
     */
    private String name = null;

    protected RangeVector attributesList = new RangeVector();

    public Packet newInstance() {
        return new AttributesListMessage();
    }

    /** Constructor for serialisation */
    public AttributesListMessage()
    {
        super(EventType.CHANNEL_LIST);
    }

    public AttributesListMessage(String realmName)
    {
        super(EventType.CHANNEL_LIST);
        this.name = realmName;
    }

    public void setAttributesList(RangeVector list) 
    {
        this.attributesList = list;
    }

    public RangeVector getAttributesList()
    {
        return this.attributesList;
    }

    public String getName()
    {
        return this.name;
    }

    protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException
    {
        super.readBody(in);
        if (in.readBoolean()) 
        {
            this.name = in.readString();
        }
        // Entries are appended to the current list rather than replacing it, so reading into an
        // instance that already holds attributes keeps them.
        int l = in.readInt();
        for (int i = 0; i < l; i++) 
        {
            nChannelAttributes cha = new nChannelAttributes();
            cha.readFrom(in);
            this.attributesList.add(cha);
        }
    }

    protected void writeBody(EncodingOutputStream out) throws IOException 
    {
        super.writeBody(out);
        out.writeBoolean(this.name != null);

        if (this.name != null)
        {
            out.writeString(this.name);
        }
        out.writeInt(this.attributesList.size());
        for (int i = 0; i < this.attributesList.size(); i++)
        {
            // Every element must be an nChannelAttributes, or this cast throws ClassCastException
            // partway through the write.
            nChannelAttributes cha = (nChannelAttributes) this.attributesList
                    .elementAt(i);
            cha.writeTo(out);
        }

    }
}
