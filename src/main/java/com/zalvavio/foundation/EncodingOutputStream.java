/*
 * Buffered binary encoder for primitives, strings, byte arrays and factory-typed messages. Every
 * write goes through one byte buffer that is handed to the underlying stream when full or on
 * flush. Integers are written either as fixed-width big-endian bytes or, in compact mode, as a
 * variable-length form with a sign flag, so the reader must use the same mode. bytesWritten counts
 * each encoded byte accepted, whether it was buffered or passed straight through.
 */
package com.zalvavio.foundation;

import com.zalvavio.foundation.base.ProtocolConstants;
import com.zalvavio.foundation.base.Streamable;

import java.io.IOException;
import java.io.OutputStream;

public class EncodingOutputStream extends OutputStream
{
	private OutputStream out;

	private byte[] buffer;

	private int count;

	private int bufferSize;
    
	/**
	 * Read only when an instance is built, so changing it affects streams created later, not
	 * existing ones.
	 */
	private static int defaultBufferSize = 1400;

    /**
     * Counts bytes accepted by the write methods, not bytes already delivered to out.
     */
    private long bytesWritten = 0;
 
    private ExternalFactory factory;
	private boolean compact = false;

    /**
     * Override the default size of the network buffer that EncodingOutputStream writes to. 
     */ 
    public static void setDefaultBufferSize(int defaultSize)
    {
        defaultBufferSize = defaultSize;
    }

    /**
     * Get the size of the network buffer that EncodingOutputStream writes to. 
     */ 
    public static int getDefaultBufferSize()
    {
        return defaultBufferSize;
    }
	/**
	 * Constructor
	 */
	public EncodingOutputStream(OutputStream out) throws IOException
	{
		this(out, false);
	}

	/**
	 * Constructor
	 */
	public EncodingOutputStream(OutputStream out, boolean compact) throws IOException
	{
		bufferSize = defaultBufferSize;
		this.out = out;
		buffer = new byte[bufferSize];
		count = 0;
 		this.factory = null;
		this.compact = compact;
	}

	/**
	 * Constructor
	 */
	public EncodingOutputStream(OutputStream out, ExternalFactory factory) throws IOException
	{
		bufferSize = defaultBufferSize;
		this.out = out;
		buffer = new byte[bufferSize];
		count = 0;
 		// This constructor leaves compact at false, so integers use the fixed-width form.
 		this.factory = factory;
	}

	/**
	 * Constructor
	 */
	public EncodingOutputStream(OutputStream out, ExternalFactory factory, boolean compact) throws IOException
	{
		bufferSize = defaultBufferSize;
		this.out = out;
		buffer = new byte[bufferSize];
		count = 0;
 		this.factory = factory;
		this.compact = compact;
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

	public void writeBoolean(boolean b) throws IOException
	{
		if (b)
		{
			writeByte((byte)1);
		}else
		{
			writeByte((byte)0);
		}
	}


	public void writeByte(byte b) throws IOException
	{
		// The buffer is emptied into out only once it is completely full, and out itself is not
		// flushed here.
		if (count == bufferSize)
			flushBuffer();

		buffer[count] = b;
        bytesWritten++;
		count += 1;
	}

	public void writeInt(int i) throws IOException
	{
		writeIntValue(i);
	}

	public void write(int i) throws IOException
	{
		writeByte((byte)i);
	}
	
	public void writeLong(long l) throws IOException
	{
		writeLongValue(l);
	}

	public void writeShort(short s) throws IOException
	{
		writeShortValue(s);
	}

	public void writeFloat(float f) throws IOException
	{
		writeInt(Float.floatToIntBits(f));
	}

	public void writeDouble(double d) throws IOException
	{
		writeLong(Double.doubleToLongBits(d));
	}

	public void writeString(String s) throws IOException
	{
		if (s == null)
		{
			writeInt(0);
			return;
		}

		// The length prefix is the encoded byte count, not the character count, and it follows the
		// compact setting because it goes through writeInt. A null string writes only a zero
		// length with no bytes after it.
		byte[] b = s.getBytes(ProtocolConstants.ENCODING);
		writeInt(b.length);
		write(b);
	}

	public void writeByteArray(byte[] b) throws IOException
	{
		if (b == null)
		{
			writeInt(0);
			return;
		}
		writeInt(b.length);
		write(b);
	}


	public void writeEvent(Message message) throws IOException
	{
		if (factory != null)
		{
			// The factory's type code goes first so that the reader can pick the message class
			// before the message writes its own fields.
			writeInt(factory.typeOf(message));
			message.writeTo(this);
		}else
		{
			throw new IOException("Unable to send fBaseEvent since no factory supplied");
		}
	}

	public void write(byte[] b) throws IOException
	{
		// If the array does not fit, the buffered bytes are written first to keep the order, and
		// the array then bypasses the buffer. Example: with bufferSize 1400, count 1000 and a
		// 500-byte array, the 1000 bytes go out, then the 500, and count is reset to 0.
		if ((count + b.length) > bufferSize)
		{
			out.write(buffer, 0, count);
			count = 0;
			out.write(b, 0, b.length);
            bytesWritten += b.length;
		}else
		{
			System.arraycopy(b, 0, buffer, count, b.length);
            bytesWritten += b.length;
			count = count + b.length;
		}
	}
 
	public void flush() throws IOException
	{
		// An empty buffer leaves out untouched, including its flush.
		if (count > 0)
		{
			out.write(buffer, 0, count);
			out.flush();
			count = 0;
		}
	}

	/**
	 * Unlike flush, this hands the bytes to out without calling out.flush.
	 */
	private void flushBuffer() throws IOException
	{
		if (count > 0)
		{
			out.write(buffer, 0, count);
			count = 0;
		}
	}

    public long getBytesWritten()
    {
        return bytesWritten;
    }
	public void close() throws IOException
	{
		// Flush errors are swallowed so that out is still closed.
		try
		{
			flush();
		}catch (Exception e)
			{};
		out.close();
		out = null;
	}

	public void writeTo(Streamable s) throws IOException
	{
		s.writeTo(this);
	}

	private void writeLongValue(long value) throws IOException
	{
		// In compact mode long, int and short all share one variable-length format, so the reader
		// sees the same encoding whatever the declared width.
		if(compact)
		{
			writeVarLong(value); //Compact variable length encoding to reduce data size.
		}
		else
		{
			writeFixedBytes(value,8);
		}
	}
	
	private void writeIntValue(int value) throws IOException
	{
		if(compact)
		{
			writeVarLong(value);
		}
		else
		{
			writeFixedBytes(value,4);
		}
	}
	
	private void writeShortValue(short value) throws IOException
	{
		if(compact)
		{
			writeVarLong(value);
		}
		else
		{
			writeFixedBytes(value,2);
		}
	}

	/**
	 * Zero is a single 0 byte. In the first byte, bits 0 to 5 hold data, bit 6 is the sign flag
	 * and bit 7 means more bytes follow. Each later byte holds 7 data bits, lowest first, with bit
	 * 7 as the continuation flag.
	 */
	private void writeVarLong(long value) throws IOException
	{    
			if(value==0)
		{
			writeByte((byte)0);
		}
		else
		{
		boolean negative = value < 0;
		// XOR with all ones is bitwise NOT. It turns -1 into 0 and -100 into 99, so the arithmetic
		// shifts below reach 0 and the loop ends.
		if(negative)value^=0xFFFFFFFFFFFFFFFFL ;
		// least signifcant 6 bits of value, so as not to overwrite sign bit
		byte current = (byte)(value & 0x3F);			 
		
		// push down 6 bits
		value = value >> 6;
		
		// Example: -1 becomes 0 above and is then written as the single byte 0x40, with only the
		// sign flag set.
		if (negative) current += 64;		
		if (value != 0) current += 128; //  more bits follow if true
		
		writeByte(current);
		
		// Example: 100 writes 0xA4 (36 plus the continuation bit) and then 0x01.
		while (value != 0)
		{
			// least signifcant 7 bits
			current = (byte)(value & 0x7F);			 
			
			// push down 7 bits
			value = value >> 7;			
			
			if (value != 0) current += 128; // more bits follow if true

			writeByte(current);			
		}
		}	
	}
	
	private void writeFixedBytes(long value,int size) throws IOException
	{
		// Making room for all size bytes up front lets the loop write into buffer without checking
		// each byte. This needs bufferSize to be at least size.
		if((count + size) > bufferSize)
		{
			//Not enough space free in buffer, so flush first:
			flushBuffer();
		}
		
		bytesWritten+=size; //Just update the bytes written count here
		
		// Big-endian, most significant byte first: an int 258 writes 00 00 01 02. A short -2 is
		// sign-extended to a long, and only its low 16 bits, FF FE, are written.
		int shiftBy=(8*(size-1));
		
		for(int loop=0;loop<size; loop++)
		{
			buffer[count] = (byte)((value >> shiftBy) & 0x00000000000000FF); 			
			count += 1;
			shiftBy-=8;
		}
	}
	
	public ExternalFactory getFactory() {
		return factory;
	}
	
}
