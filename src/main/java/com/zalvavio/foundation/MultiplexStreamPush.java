/*
 * Daemon thread that splits one input stream into per-channel streams. Each frame is a 4-byte
 * big-endian channel id and a 4-byte byte count, followed by that many payload bytes. Positive ids
 * are pumped into the matching ChannelInputStream, negative ids close that channel, and id 0 is
 * skipped. Payloads for unknown ids are discarded and the id is passed to the listener. The thread
 * starts on the first createChannel call; if reading fails, it closes all channels and reports 0.
 */
package com.zalvavio.foundation;

import com.zalvavio.foundation.drivers.ChannelDriver;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class MultiplexStreamPush extends Thread
{
	private InputStream input;
	
	private boolean closed = false;

	private SortedElementList channels;
	
	private boolean started = false;
	
	/**
	 * Shared across instances and used only to number thread names: MultiplexStreamPush-0, -1 and
	 * so on.
	 */
	private static int threadCount = 0;
	
	private IntListener listener;
	
	public MultiplexStreamPush(InputStream input, IntListener listener)
	{
		this.input = input;

		this.channels = new SortedElementList();
 		
 		setName("MultiplexStreamPush-"+threadCount++);
 		
 		this.listener = listener;
 		setDaemon(true);
	}
	
	public void close() throws IOException
	{
		synchronized (this)
		{
			// The flag is set under the lock so that only the first caller goes on to drain the
			// channels.
			if (closed) return;
			
			closed = true;
		}

		// Channels are taken from the front until the list is empty. A failure closing one is
		// ignored so that the rest still close.
		while (this.channels.size() != 0)
		{
			ChannelInputStream p = (ChannelInputStream)this.channels.removeAt(0);
			try
			{
				p.close();
			}
			catch (Throwable t)
			{
				//Ignore
			}
		}
	}

	public synchronized InputStream createChannel(int id) throws IOException
	{
		if (closed)
		{
			throw new IOException("Stream closed");
		}
		
		ChannelInputStream p = new ChannelInputStream(this, id, this);
		
		try
		{
			this.channels.insertSorted(p);
		}catch (Exception e)
		{
			throw new IOException(e.getMessage());
		}
		
		// A Thread can be started only once, so only the first channel starts the reader.
		if (!started)
		{
			started = true;
			this.start();
		}
		return p;
	}
	
	public void run()
	{
		try
		{
			byte[] tempArray = new byte[4];
			long id = 0;
			int bytes =0;
			
			// closed is checked once per frame, so a close takes effect only after the current
			// blocking read returns.
			while (!closed)
			{
				id = readInt(tempArray);
				
				bytes =  readInt(tempArray);

				if (id == 0)
				{
					continue;
				}
				// Example: id -5 with a count of 10 closes channel 5, then reads and drops the 10
				// payload bytes so the next header is read in the right place.
				if (id < 0)
				{
					ChannelInputStream p = (ChannelInputStream)this.channels.findByKey(id * -1);
					if (p != null)
					{
						p.close();
					}

					if (bytes != 0)
					{
						byte[] tempByte = new byte[1];
						
						for (int i = 0; i < bytes; i++)
						{
							input.read(tempByte);
						}
					}
					continue;
				}
				
				ChannelInputStream p = (ChannelInputStream)this.channels.findByKey(id);
				
				if (p != null)
				{
					try
					{
						// A failed pump closes only that channel, and the loop goes on with the
						// next frame.
						p.pump(input, bytes);
					}
					catch (Exception e)
					{
						try{p.close();}catch (Exception e1){};
					}
				}else
				{
					byte[] tempByte = new byte[1];
					
					for (int i = 0; i < bytes; i++)
					{
						input.read(tempByte);
					}
					// The listener is told only after the payload has been skipped, so the stream
					// is already positioned at the next header.
					listener.accept((int)id);
				}
			}
		} catch (Throwable t) 
		{ 
			if (Logger.isLoggable(Logger.INFORMATIVE)) 
			{
				ChannelDriver.debug("Multiplex Inputstream lost connection with remote host : Exception "+ t.getClass().toString() + " was raised, Message:" + t.getMessage()); 
			} 
			try
			{
				close();
				// id 0 is never a channel: it tells the listener that the stream has ended
				listener.accept(0);
			}catch (Exception e) {}
		}
	}
	
	/**
	 * Removing the last channel closes the whole multiplexer, after which createChannel throws.
	 */
	protected void channelClosed(ChannelInputStream stream) throws IOException
	{
		channels.removeElement(stream);
		
		if (channels.size() == 0)
		{
			close();
		}
	}
	
	
	/**
	 * Big-endian: the bytes 00 00 01 02 give 258.
	 */
	private int readInt(byte[] b) throws java.lang.Exception
	{
		//Read the first 4 bytes into the array:
		readFully(b,4);
		
		
		int result = 0;
		int shift = 24;
		
		for (int p = 0; p < 4; p++)
		{
			result = (((b[p] & 255) << shift) | result);
			shift = shift - 8;
		}
		return result;
	}
	
	protected void readFully(byte[] buffer, int length) throws IOException
	{
		
		int base = 0; int count = 0;
		
		while(base < length)
		{
			// read may return fewer bytes than asked, so the loop repeats until length bytes have
			// arrived.
			count = input.read(buffer, base, length - base);
				
			base += count;
				
			if (count == -1)
				throw new EOFException("Socket Stream reach EOF");
		}
	}
}
