/*
 * Reports one connection change on a channel. It is either a new connection with a name,
 * attributes, url, remark and detail, or a removed connection with only a name and a detail. type
 * tells the two kinds apart. writeBody and readBody carry all six fields in one fixed order, with
 * a presence flag before the attributes.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.CompositeName;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 * A connection update event for the channel it is reported on.
 */
public class ConnectionUpdate extends ChannelEvent 
{
    /**
     * Values of type; the constructor that is chosen fixes it, and nothing in this class changes
     * it later.
     */
    public static final int NEW_CONNECTION = 0;
    public static final int DEL_CONNECTION = 1;

    private String name;
    private CompositeName attributes;
    private String url;
    private String remark;

    private String detail;  // contains any additional information

    private int type;

    public Packet newInstance() {
        return new ConnectionUpdate();
    }

    /**
     * Creates an empty object.
     */
    public ConnectionUpdate() {
        super();
    }

    /**
     * Builds a NEW_CONNECTION update whose detail is an empty string.
     */
    public ConnectionUpdate(nChannelAttributes attrs, String text, String theName, CompositeName theAttributes,
                            String theUrl) {
        this(attrs, text, theName, theAttributes, theUrl, "");
    }

    /**
     * Mind the argument order: text becomes remark and otherName becomes name.
     */
    public ConnectionUpdate(nChannelAttributes attrs, String text, String otherName,
                            CompositeName theattributes, String theurl, String theDetail) {
        super(EventType.CONNECTION_UPDATE, attrs.getUniqueId());
        this.type = NEW_CONNECTION;
        this.attributes = theattributes;
        this.name = otherName;
        this.url = theurl;
        this.remark = text;
        this.detail = theDetail;
    }

    /**
     * Delegates to the three-argument constructor with an empty detail, so the result is a
     * DEL_CONNECTION update.
     */
    public ConnectionUpdate(nChannelAttributes attrs, String otherName) {
        this(attrs, otherName, "");
    }

    /**
     * Creates a connection update of type DEL_CONNECTION, carrying only a name and a detail.
     * @param attrs The local channel attributes
     * @param otherName The non local channels name
     * @param theDetail Additional information
     */
    public ConnectionUpdate(nChannelAttributes attrs, String otherName, String theDetail) {
        super(EventType.CONNECTION_UPDATE, attrs.getUniqueId());
        this.type = DEL_CONNECTION;
        this.name = otherName;
        // A delete update carries no attributes, url or remark, so writeBody sends false for the
        // attributes flag.
        this.attributes = null;
        this.url = null;
        this.remark = null;
        this.detail = theDetail;
    }

    public String getName() {
        return name;
    }

    public CompositeName getAttributes() {
        return attributes;
    }

    public boolean isAsyncFlag() {
        return false;
    }

    public String getUrl() {
        return url;
    }

    public int getType() {
        return type;
    }


    public String getRemark() {
        return remark;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * Internal use only.
     */
    protected void readBody(BinaryReader input) throws IOException, ClassNotFoundException {
        super.readBody(input);
        type = input.readInt();
        name = input.readString();
        url = input.readString();
        detail = input.readString();
        // attributes is assigned only when the flag is true; otherwise a fresh instance from
        // newInstance keeps null, as a DEL_CONNECTION update expects.
        if (input.readBoolean()) {
            attributes = new CompositeName();
            attributes.readFrom(input);
        }

        remark = input.readString();
    }

    /**
     * Internal use only.
     */
    protected void writeBody(EncodingOutputStream output) throws IOException {
        super.writeBody(output);

        // The order is type, name, url, detail, the flagged attributes, then remark. readBody
        // reads in exactly this order, so the two methods must change together.
        output.writeInt(type);
        output.writeString(name);
        output.writeString(url);
        output.writeString(detail);
        if (attributes != null) {
            output.writeBoolean(true);
            attributes.writeTo(output);
        } else {
            output.writeBoolean(false);
        }

        output.writeString(remark);
    }
}
