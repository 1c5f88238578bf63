/*
 * Reads protocol values from a wrapped InputStream: booleans, bytes, fixed-width or
 * variable-length integers, floats, doubles, length-prefixed strings and byte arrays, and messages
 * built by an ExternalFactory. The compact flag picks the integer encoding for readInt, readShort
 * and readLong. That choice therefore also governs the length prefixes of strings and byte arrays
 * and the type prefix read by readObject, so the writer must use the same setting. A single byte
 * set by unreadByte is returned first by the next readByte or readFully. Each completed read adds
 * its byte count to bytesRead, and maxSize caps length-prefixed and fully-read lengths.
 */
package com.zalvavio.foundation;

import com.zalvavio.foundation.base.ProtocolConstants;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class BinaryReader extends InputStream
{
    /**
     * Zero-length array that readBytes returns for any length of zero or less, so callers get this
     * same instance each time.
     */
    private byte[] emptyBuffer = new byte[0];
    private InputStream source;
    /**
     * Eight bytes, enough for the widest fixed-width value; readByte uses slot 0 and readUnsigned
     * the first sz slots, so sz must not exceed 8.
     */
    private byte[] scratch;
    /**
     * A pushed-back byte is counted again when it is read a second time.
     */
    private long bytesRead = 0;
    private ExternalFactory factory;
    /**
     * Limit on length prefixes and on readFully lengths; zero or a negative value turns the check
     * off.
     */
    protected int maxSize;
    /**
     * One pool shared by every reader; readString and readBytes take their buffers from it.
     */
    private static MemoryManager bufferPool = MemoryManager.getInstance();
    /**
     * When true, integers are read with readVarLong instead of big-endian fixed widths.
     */
    boolean compact = false;
    /**
     * -1 means nothing is pushed back; a pushed-back byte is kept as 0 to 255.
     */
    private int pushedBack = -1;

    /**
     * Each constructor allocates the eight-byte scratch array. Those without a maxSize argument
     * use 10000, and those without a compact argument leave it false. This one sets no source
     * stream.
     */
    public BinaryReader() throws IOException
    {
        this.source = null;
        this.scratch = new byte[8];
        this.factory = null;
        this.maxSize = 10000;
    }

    public BinaryReader(InputStream inputStream) throws IOException
    {
        this.source = inputStream;
        this.scratch = new byte[8];
        this.factory = null;
        this.maxSize = 10000;
    }

    public BinaryReader(InputStream inputStream, int maxSize) throws IOException
    {
        this(inputStream,maxSize,false);
    }
    
    public BinaryReader(InputStream inputStream, int maxSize,boolean compact) throws IOException
    {
        this.source = inputStream;
        this.scratch = new byte[8];
        this.factory = null;
        this.maxSize = maxSize;
        this.compact = compact;
    }

    public BinaryReader(InputStream inputStream, ExternalFactory factory) throws IOException
    {
        this(inputStream, factory,false);
    }
    
    public BinaryReader(InputStream inputStream, ExternalFactory factory,boolean compact) throws IOException
    {
        this.source = inputStream;
        this.scratch = new byte[8];
        this.factory = factory;
        this.maxSize = 10000;
        this.compact = compact;
    }

    public BinaryReader(InputStream inputStream, ExternalFactory factory, int maxSize) throws IOException
    {
        this.source = inputStream;
        this.scratch = new byte[8];
        this.factory = factory; 
        this.maxSize = maxSize;
    }

    public BinaryReader(InputStream inputStream, ExternalFactory factory, int maxSize,boolean compact) throws IOException
    {
        this.source = inputStream;
        this.scratch = new byte[8];
        this.factory = factory; 
        this.maxSize = maxSize;
        this.compact = compact;
    }

    public void setMaxSize(int maxSize)
    {
        this.maxSize = maxSize;
    }
    public boolean isCompact()
    {
        return compact;
    }
    public void setCompact(boolean compact)
    {
        this.compact = compact;
    }

    public void setFactory(ExternalFactory factory)
    {
        this.factory = factory;
    }

    public int available() throws IOException
    {
        return source.available();
    }

    /**
     * A failure while closing the source is logged rather than thrown.
     */
    public void close()
    {
        try
        {
            source.close();
        }
        catch (Exception ignored)
        {
            Logger.defaultLogger.writeEntry(Logger.FAILURE, ignored);
        }
    }

    /**
     * Only the byte value 1 reads as true; 0, 2 or any other value reads as false.
     */
    public boolean readBoolean() throws IOException
    {
        return (readByte() == 1);
    }

    public byte readByte() throws IOException
    {
        // A pushed-back byte is served before the stream and still counts toward bytesRead.
        if ( pushedBack != -1 )
        {
            scratch[0] = (byte) pushedBack;
            pushedBack = -1;
        }
        else if ((this.source.read(scratch, 0, 1)) == -1)
        {
            throw new EOFException("Reached EOF");
        }

        this.bytesRead += 1;
        return scratch[0];
    }

    /**
     * Returns the byte as 0 to 255. End of stream throws EOFException instead of returning -1.
     */
    public int read() throws IOException
    {
        return readByte() & 0xff;
    }

    public int readInt() throws IOException
    {
        return readRawInt();
    }

    public short readShort() throws IOException
    {
        return readRawShort();
    }

    public long readLong() throws IOException
    {
        return readRawLong();
    }

    /**
     * The float's bits come through readInt, so in compact mode they are varint-decoded as well.
     */
    public float readFloat() throws IOException
    {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException
    {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Holds one byte only; a second call before a read replaces the first. Masking stores byte -1
     * as 255, so a pushed-back value never equals the -1 empty marker.
     */
    public void unreadByte(byte b)
    {
        pushedBack = b & 0xff;
    }
    public String readString() throws IOException, ClassNotFoundException
    {
        // The prefix is read with readInt, so its encoding follows compact; a length of zero or
        // less yields an empty string.
        int length = readInt();
        if (this.maxSize > 0 && length > this.maxSize)
        {
            Logger.defaultLogger.writeEntry(Logger.FAILURE, "Input exceeded input buffer size");
            throw new IOException("Input exceeded input buffer size");
        }

        if (length > 0)
        {
            // readFully checks maxSize again and places any pushed-back byte at index 0 of the
            // buffer.
            byte[] buffer = bufferPool.allocateBytes(length);
            readFully(buffer,length);
            return new String(buffer,ProtocolConstants.ENCODING);
        }
        return "";
    }

    public byte[] readBytes() throws IOException, ClassNotFoundException
    {
        int length = readInt();
        if (this.maxSize > 0 && length > this.maxSize)
        {
            Logger.defaultLogger.writeEntry(Logger.FAILURE,"Input exceeded input buffer size:" + this.maxSize + " requested [" + length + "]");
            throw new IOException("Input exceeded input buffer size");
        }

        if (length > 0)
        {
           byte[] buffer = bufferPool.allocateBytes(length);
           readFully(buffer,length);
           return buffer;
        }
        return this.emptyBuffer;
    }   

    /**
     * Reads an int type, passes it to the factory, then lets the new message read its own body
     * from this reader.
     */
    public Message readObject() throws IOException, ClassNotFoundException
    {
        // The factory must be set, by a constructor or setFactory, before objects are read; create
        // receives the type decoded in the current encoding.
        if (this.factory != null)
        {
            int type = readInt();
            Message message = this.factory.create(type);
            message.readFrom(this);
            return message;
        }

        throw new IOException("No factory to load fExternalable classes");
    }

    /**
     * Unlike InputStream.read, this fills the whole array or throws, and returns the array length,
     * never a partial count or -1.
     */
    public int read(byte[] data) throws IOException
    {
        readFully(data, data.length);
        return data.length;
    }

    protected Object readTypedObject(byte type) throws IOException, ClassNotFoundException
    {
        // Tag 20 gives null, 21 an Integer from readInt and 22 a Long from readLong; tag 45 and
        // any other tag throw IOException.
        switch (type)
        {
            case 20:
                return null;
            case 21:
                return new Integer(readInt());
            case 22:
                return new Long(readLong());
            case 45:
                throw new IOException("Unable to load generic fExternalble object");
            default:
                throw new IOException("Unknown class " + type);
        }
    }

    public long getBytesRead()
    {
        return bytesRead;
    }

    protected void readFully(byte[] buffer, int length) throws IOException
    {
        // With maxSize between 1 and 7, fixed-width reads from readUnsigned that are wider than
        // maxSize also fail here.
        if (maxSize > 0 && length > maxSize)
        {
            throw new IOException("Exceeded maximum buffer size");
        }
        int position = 0;
        int read = 0;
        // A pushed-back byte fills slot 0, so only length - 1 bytes come from the stream.
        if ( pushedBack != -1 )
        {
            buffer[0] = (byte) pushedBack;
            pushedBack = -1;
            position = 1;
        }
        // InputStream.read may return fewer bytes than asked for, so the loop keeps reading until
        // length bytes are in place.
        while (position < length)
        {
            read = this.source.read(buffer, position, length - position);
            position+=read;
            if (read == -1)
            {
                throw new EOFException("Socket Stream reach EOF");
            }
        }
        // bytesRead grows by the full length, with any pushed-back byte included.
        this.bytesRead += length;
    }

    private long readRawLong() throws IOException
    {
        if ( compact )
        {
            return readVarLong();
        }
        else
        {
            return readUnsigned(8);
        }
    }

    private int readRawInt() throws IOException
    {
        if ( compact )
        {
            return (int)readVarLong();
        }
        else
        {
            return (int)readUnsigned(4);
        }
    }

    private short readRawShort() throws IOException
    {
        if ( compact )
        {
            return (short)readVarLong();
        }
        else
        {
            return (short)readUnsigned(2);
        }
    }

    /**
     * Combines sz bytes big-endian into a long without sign extension: with sz 2, bytes 0x01 0x02
     * give 258. Narrowing in readRawInt restores the sign, so FF FF FF FE gives 4294967294 here
     * and -2 as an int.
     */
    public long readUnsigned(int sz) throws IOException
    {
        readFully(scratch, sz);
        int scrachIndex = 0;
        int shift = (sz-1)*8;
        long v = 0 ;
        for(int i=0;i<sz;i++)
        {
            v = v | ((scratch[scrachIndex]&0xffL)<<shift);
            scrachIndex++;
            shift-=8;
        }

        return v;
    }

    /**
     * Decodes the compact form. The first byte holds a continuation bit (0x80), a sign bit (0x40)
     * and six value bits. Each later byte adds seven value bits above the earlier ones, and its
     * 0x80 bit says whether more bytes follow.
     */
    private long readVarLong() throws IOException
    {
        boolean multibyte = false;
        boolean negative = false;

        byte[] byteArray =  new byte[1];
 
        readFully(byteArray, 1);
        long rawInt = byteArray[0] & 0x3f;
        multibyte = (byteArray[0] & 0x80) != 0;
        negative = (byteArray[0] & 0x40) != 0;

        int shift = 6;
        while (multibyte)
        {
            readFully(byteArray, 1);
            // Example: 0xA4 gives 36 with more to come, then 0x01 adds 1 << 6, so the result is
            // 100.
            rawInt += ((long)(byteArray[0] & 0x7f)) << shift;
            multibyte = (byteArray[0] & 0x80) != 0;
            shift += 7;
        }

        if (negative)
        {
            // A set sign bit inverts every bit of the magnitude, so 0x40 decodes to -1 and 0x41 to
            // -2.
            rawInt = rawInt ^ 0xffffffffffffffffL;
        }
        return rawInt;
    }



    public ExternalFactory getFactory()
    {
        return this.factory;
    }
}
