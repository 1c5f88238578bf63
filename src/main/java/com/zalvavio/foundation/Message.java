package com.zalvavio.foundation;

import com.zalvavio.foundation.base.EventDictionary;
import com.zalvavio.foundation.base.Streamable;

/**
 * Message.
 */
public interface Message extends Streamable, Cloneable
{
    /**
     * Bodies are read through Streamable.readFrom once BinaryReader.readObject has consumed the
     * type prefix.
     */
    long getId();
    void setId(long id);

    int getFlags();

    int getSize();

    EventDictionary getHeader();

    long getTimeStamp();

    boolean isCompressed();
    
    Message copy();

    void setHeader(EventDictionary dict);

    byte[] getPayload();

    String getDescription();

    boolean isExpired();

    void recycle();

    void release();

}
