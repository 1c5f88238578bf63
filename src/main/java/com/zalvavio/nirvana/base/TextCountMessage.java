package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

/**
 *     Class that constructs a SequencedMessage with text and a integral count.
 */
public class TextCountMessage extends SequencedMessage
{
    /**
     * Sent after count on the wire, although the constructor takes count first.
     */
    private String text ;
    private int count ;

    public Packet newInstance() {
        return new TextCountMessage();
    }

    /** Constructor for serialisation */
    public TextCountMessage()
    {
    }

    /**
        * Constructor
        * @param count The count
        * @param text The text
        * @param oid The id passed to the super class
        */
    public TextCountMessage(int count, String text, int oid)
    {
        // Type 75; oid is passed to the superclass with it.
        super(EventType.EXCEPTION, oid);
        this.text   = text;
        this.count  = count;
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
        * Accessor
        * @return The count
        */
    public int getCount() 
    {
        return this.count;
    }

    /**
     * Read from the binary stream
     * @param in Stream to read from
     */
    protected void readBody(BinaryReader in) throws IOException, ClassNotFoundException 
    {
        // Read the super classes information
        super.readBody(in);
        
        // Read the count
        this.count = in.readInt();
        
        // Read the text payload
        this.text = in.readString();
    }

    /**
     * Write this to the binary stream
     * @param out Stream to write to
     */
    protected void writeBody(EncodingOutputStream out) throws IOException 
    {
        // Write the super classes information
        super.writeBody(out);

        // Write the count
        out.writeInt(this.count);
        
        // Write the text payload
        out.writeString(this.text);
    }
}
