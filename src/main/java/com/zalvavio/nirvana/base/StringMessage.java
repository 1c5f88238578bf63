package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 * Message type which contains a String payload
 */
public class StringMessage extends SequencedMessage
{
    /**
     * May be null when built with a null argument or before readBody runs.
     */
    private String text;

    public Packet newInstance() {
        return new StringMessage();
    }

    /** Constructor for serialisation */
    public StringMessage()
    {
    }

    public StringMessage(String s)
    {
        // Type 31 is set only by this constructor, not by the serialisation one.
        super(EventType.DEL_REALM);
        this.text = s;
    }
    
    /**
     * Accessor
     * @return The text
     */
    public String getText() 
    {
        return this.text;
    }

    /**
     * Read from the binary stream
     * @param in Stream to read from
     */
    protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
    {
        // Read our super class data
        super.readBody(in);
        
        // Read the text string
        this.text = in.readString();
    }

    /**
     * Write this to the binary stream
     * @param out Stream to write to
     */
    protected void writeBody(EncodingOutputStream out) throws IOException 
    {
        // Write the super class data
        super.writeBody(out);

        // Write our strings content
        out.writeString(this.text);
    }
}
