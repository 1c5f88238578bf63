/*
 * Builds a NetConnection over a newly connected channel. The driver's input is wrapped in a
 * BinaryReader and its output in an EncodingOutputStream, one byte giving the sequence-id size is
 * written, and all parts are then handed to NetConnection.
 */
package com.zalvavio.foundation;

import com.zalvavio.foundation.drivers.ChannelDriver;
import com.zalvavio.foundation.drivers.DriverFactory;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.BufferedInputStream;

public class ChannelStreamFactory implements ConnectionFactory
{
	public NetConnection createConnection(DriverFactory fact, ExternalFactory factory,int maxSize,boolean compact, int sequenceIdSize)
		throws Exception
	{
		NetConnection result = null;
		ChannelDriver driver = null;

			//Connect a channel...
			driver = fact.connectWithRetry(2);
			
			EncodingOutputStream eos = null;
			
			
			BinaryReader br=null;
			if (fEnvironment.isAnApplet())
			{
				
				// In an applet the raw stream is read unbuffered, and compact mode is passed as
				// true whatever the compact argument says.
				br=new BinaryReader(driver.getInputStream(),factory, maxSize, true);
			}else
			{
				br=new BinaryReader((new BufferedInputStream(driver.getInputStream())), factory, maxSize,compact);
			}
			eos = new EncodingOutputStream(driver.getOutputStream(), factory,compact);

			// The cast keeps only the low 8 bits, e.g. 300 becomes 44. The byte sits in eos's
			// buffer until eos is flushed or its buffer fills.
			eos.writeByte((byte)sequenceIdSize);								
			result = new NetConnection(driver, eos, br, factory,compact);


		return result;
	}
}
