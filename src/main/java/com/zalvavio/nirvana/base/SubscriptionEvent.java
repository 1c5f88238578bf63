/*
 * Channel event holding a start and end sequence, a label and a durable flag, with the EID taken
 * from the channel attributes' unique id. writeBody appends start, end, label and durable after
 * the ChannelEvent fields, and readBody reads them back in that order. The active2 flag, reported
 * by isAsyncFlag, is never written, so a decoded instance always reports true there whatever the
 * sender set.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 * Channel event carrying a start and end sequence, a label and a durable flag.
 */
public class SubscriptionEvent extends ChannelEvent {
    protected long startSeq;
    protected String label;
    /**
     * Defaults to true; setActive is the only shown code that changes it.
     */
    protected boolean active2 = true;
    protected boolean durable = false;
    protected long endSeq;

    public Packet newInstance() {
        return new SubscriptionEvent();
    }

    public SubscriptionEvent()
    {
    }

    public SubscriptionEvent(nChannelAttributes attrs, long seq, long end, String label, boolean durable)
    {
        // The unique id of attrs becomes the EID, so attrs must not be null.
        super(EventType.PURGE, attrs.getUniqueId());
        this.startSeq = seq;
        this.endSeq = end;
        this.label = label;
        this.durable = durable;
    }

    public void setActive(boolean active) 
    {
        this.active2 = active;
    }

    public void setDurable(boolean durable) 
    {
        this.durable = durable;
    }

    public boolean isDurable() 
    {
        return this.durable;
    }

    /**
     * Returns active2, not durable; the two flags are set independently.
     */
    public boolean isAsyncFlag() 
    {
        return this.active2;
    }

    public long getStartSeq() 
    {
        return this.startSeq;
    }

    public long getEndSeq()
    {
        return this.endSeq;
    }

    public void setStartSeq(long seq)
    {
        this.startSeq = seq;
    }

    public void setEndSeq(long seq) 
    {
        this.endSeq = seq;
    }

    public void setLabel(String l)
    {
        this.label = l;
    }

    public String getLabel() 
    {
        return this.label;
    }

    protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
    {
        super.readBody(in);
        this.startSeq = in.readLong();
        this.endSeq = in.readLong();
        this.label = in.readString();
        this.durable = in.readBoolean();
    }

    protected void writeBody(EncodingOutputStream out) throws IOException 
    {
        super.writeBody(out);
        out.writeLong(this.startSeq);
        out.writeLong(this.endSeq);
        // The label is written as a plain string with no presence flag, unlike ContainerEvent's
        // optional label.
        out.writeString(this.label);
        out.writeBoolean(this.durable);
    }
}
