package com.zalvavio.foundation.drivers;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that passes writes on to a UrlDriver and asks it to send its request
 * once more than the threshold has been written.
 */
public class ThresholdOutputStream extends OutputStream
{
	private final UrlDriver owner;
	private int pending=0;
	/**
	 * A flush runs only when pending goes above this, so exactly 10000 pending bytes stay unsent
	 * and 10001 triggers sendRequest.
	 */
	private int threshold=10000;

	/**
	 * Create a new ThresholdOutputStream that flushes the target driver once the threshold is exceeded.
	 * @param owner the target driver
	 */
	public ThresholdOutputStream(UrlDriver owner)
	{
		super();
		this.owner=owner;
		pending=0;
		threshold=10000;
		pending=0;
	}
    /**
	 * Send the pending data to the server.
	 */
	public synchronized void flush()throws IOException
	{
		try{
			// Nothing is sent when nothing was written since the last request, and pending is
			// cleared either way.
			if(pending!=0)
				owner.sendRequest();
			pending=0;
		}catch(Exception e){throw new IOException(e.toString());}
	}
	/**
	 * Write a buffer to the output stream. Flush the buffer once the threshold is exceeded.
	 * @param b buffer to write
     */
	public synchronized void write(byte[] b)throws IOException
	{
		try{
			owner.write(b);
			pending+=b.length;
			if(pending>threshold)
				flush();
		}catch(Exception e){throw new IOException(e.toString());}
	}

	/**
	 * Write a subset of the buffer to the output stream. Flush the buffer once the threshold is exceeded.
	 * @param b buffer to write.
	 * @param off the starting offset in the buffer.
	 * @param len the number of bytes to write.
     */
	public synchronized void write(byte[] b, int off, int len)throws IOException
	{
		try{
			owner.write(b, off, len);
			pending+=len;
			if(pending>threshold)
				flush();
		}catch(Exception e){throw new IOException(e.toString());}

	}

	/**
	 * Write a byte to the output stream. Flush the buffer once the threshold is exceeded.
     * @param b the byte to write.
     */
	public synchronized void write(int b)throws IOException
	{
		try{
			owner.writeByte(b);
			// A single byte adds 4 to the count, so 2501 single-byte writes (10004) pass the
			// threshold.
			pending+=4;
			if(pending>threshold)
				flush();
		}catch(Exception e){throw new IOException(e.toString());}
	}
}
