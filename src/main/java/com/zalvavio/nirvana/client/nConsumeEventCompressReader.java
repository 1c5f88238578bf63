package com.zalvavio.nirvana.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/***************************************************************************************************
 * Class to de-compress a consume event before it is sent to the listener. If the event hasnt been
 * compressed this will have no effect.
 * 
 */
public class nConsumeEventCompressReader implements nEventListener
{
    private nEventListener listener;

    /**
     * Create a nConsumeEventCompressReader with the given listener.
     * 
     * @param listener
     *            the listener to hand compressed events off to
     * @exception nIllegalArgumentException Null listener provided
     */
    public nConsumeEventCompressReader(nEventListener listener) throws nIllegalArgumentException
    {
        if (listener == null)
        {
            throw new nIllegalArgumentException("Null listener");
        }
        this.listener = listener;
    }

    public void go(nConsumeEvent e)
    {
        nConsumeEvent event = e;
        if (e.getProperties() != null)
        {
            nEventProperties p = e.getProperties();
            if (p.containsKey("nrvpub.compressed"))
            {
                try
                {
                    int size = e.getProperties().getInt("nrvpub.compressed");
                    if (size < 0)
                    {
                        throw new IOException("Invalid uncompressed size: " + size);
                    }
                    ByteArrayInputStream bin = new ByteArrayInputStream(e.getEventData());
                    GZIPInputStream input = new GZIPInputStream(bin);
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    // a single read may return fewer bytes than requested
                    int offset = 0;
                    while (offset < size)
                    {
                        int read = input.read(chunk, 0, Math.min(chunk.length, size - offset));
                        if (read < 0)
                        {
                            break;
                        }
                        bout.write(chunk, 0, read);
                        offset += read;
                    }
                    byte[] buffer = bout.toByteArray();
                    if (p.containsKey("nrvpub.tag"))
                    {
                        event = new nConsumeEvent(p.getString("nrvpub.tag"), buffer);
                    }
                    else
                    {
                        p.remove("nrvpub.compressed");
                        event = new nConsumeEvent(p, buffer);
                    }
                    event.setEventID(e.getEventID());
                }
                catch (IOException e1)
                {
                    // a payload that cannot be decompressed is not handed on as plain data
                    throw new IllegalArgumentException("Compressed event could not be read: " + e1.getMessage(), e1);
                }
            }

        }
        listener.go(event);
    }
}
