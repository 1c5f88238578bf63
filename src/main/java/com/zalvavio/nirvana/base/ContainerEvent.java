/*
 * Channel event that wraps an optional nested Packet, a start and end sequence and an optional
 * label, written after the ChannelEvent fields. writeBody and readBody must keep the same order:
 * the two sequence longs, then a presence boolean followed by the payload's int and body, then a
 * presence boolean followed by the label. The constructor leaves payload and label null, so unless
 * the setters run, the stream holds two false flags after the sequences.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

public class ContainerEvent extends ChannelEvent
{
    /**
     * Null means no payload; writeBody then writes only a false flag for it.
     */
    protected Packet payload = null;
    protected long startSeq = 0;
    protected long endSeq;
    protected String label = null;

    /** Constructor for serialisation */
    public ContainerEvent()
    {
    }

    public ContainerEvent(nChannelAttributes attrs, long seq, long end)
    {
        // Type 86; the unique id of attrs becomes the EID. The label and payload start null.
        super(EventType.ACK_EVENT, attrs.getUniqueId());
        this.startSeq   = seq;
        this.endSeq = end;
    }

    public long getStartSeq() 
    {
        return this.startSeq;
    }

    public Packet getPayloadEvent()
    {
        return this.payload;
    }

    public void setPayload(Packet p) 
    {
        this.payload   = p;
    }

    public long getEndSeq() 
    {
        return this.endSeq;
    }

    public void setEndSeq(long seq) 
    {
        this.endSeq = seq;
    }

    public String getLabel() 
    {
        return this.label;
    }

    public void setLabel(String label) 
    {
        this.label = label;
    }

    public Packet newInstance() {
        return new ContainerEvent();
    }

    protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
    {
        super.readBody(in);
        this.startSeq   = in.readLong();
        this.endSeq = in.readLong();

        // Optional payload, created from the type id written before it
        if (in.readBoolean()) 
        {
            // The created instance is cast to PublishEvent, so a factory result of any other type
            // throws ClassCastException while decoding.
            this.payload = (PublishEvent) EventType.getDefaultInstance().create(in.readInt());
            this.payload.readFrom(in);

        }
        // Optional label
        if (in.readBoolean()) 
        {
            this.label  = in.readString();
        }
    }

    protected void writeBody(EncodingOutputStream out) throws IOException
    {
        super.writeBody(out);
        out.writeLong(this.startSeq);
        out.writeLong(this.endSeq);
        if (this.payload == null) 
        {
            out.writeBoolean(false);
        } 
        else 
        {
            out.writeBoolean(true);
            // readBody passes this int to EventType's create to build the payload instance before
            // calling readFrom on it.
            out.writeInt(this.payload.getFlags());
            this.payload.writeTo(out);
        }
        out.writeBoolean(this.label != null);

        if (this.label != null) 
        {
            out.writeString(this.label);
        }
    }
}
