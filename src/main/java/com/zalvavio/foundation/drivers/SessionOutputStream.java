package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.Logger;
import com.zalvavio.foundation.base.FoundationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that buffers data for a session and sends it to the server through
 * the session's multiplex driver.
 */
public class SessionOutputStream extends OutputStream
{
	private final ServerConnection session;
	private ByteArrayOutputStream buffer;
	private int pending=0;
	private int threshold=10000;

	/**
	 * Create a new SessionOutputStream that can be used to send data to the server.
	 * @param session the target session.
	 */
	public SessionOutputStream(ServerConnection session)
	{
		super();
		this.session=session;
		pending=0;
		threshold=10000;
		pending=0;
		// Initial capacity equals the threshold, and the buffer grows if one write carries it past
		// that size.
		buffer=new ByteArrayOutputStream(threshold);
	}
    /**
	 * Flush the buffer to the server. On failure the session is released.
	 */
	public synchronized void flush()throws IOException
	{
		try{
			if(pending!=0)
			{
				// The whole buffer goes out as one sendData call for this session's tid. The reset
				// happens only after that call returns, so a failed send leaves the data and
				// pending untouched.
				ServerConnection.getOwner(session).sendData(session.getId(), buffer.toByteArray());
				buffer.reset();
			}
			pending=0;
		}
		catch(Exception e)
		{
			try {
				// A failed send releases the session. A failure to release is only logged, so the
				// original error is still the one thrown.
				session.release();
			} catch (FoundationException e1) {
				Logger.defaultLogger.log(Logger.FATAL,e1);
			}
			throw new IOException(e.toString());
		}
	}
	/**
	 * Write a buffer to the output stream. Flush the buffer once the threshold is exceeded.
	 * @param b buffer to write
     */
	public synchronized void write(byte[] b)throws IOException
	{
		try{
			buffer.write(b);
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
			buffer.write(b, off, len);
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
			buffer.write(b);
			// A single byte adds 4 to the count, so 2501 single-byte writes pass the threshold.
			pending+=4;
			if(pending>threshold)
				flush();
		}catch(Exception e){throw new IOException(e.toString());}
	}
}
