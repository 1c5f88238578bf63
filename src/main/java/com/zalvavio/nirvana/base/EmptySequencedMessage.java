/*
 * Sequenced message of type TYPE_36 with no fields of its own. Its read and write only delegate to
 * SequencedMessage, so its encoding is exactly what the superclass writes.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

public class EmptySequencedMessage extends SequencedMessage
{

    /** Constructor for serialisation */
    public EmptySequencedMessage()
    {
        super(EventType.TYPE_36);
    }

    public Packet newInstance() {
        return new EmptySequencedMessage();
    }
    
    protected void writeBody(EncodingOutputStream out) throws IOException 
    {
        super.writeBody(out);
    }
    
    protected void readBody(BinaryReader in) throws IOException ,ClassNotFoundException 
    {
        super.readBody(in);
    }
}
