/*
 * Defines a packet with no body: readBody and writeBody touch no bytes, and newInstance supplies a
 * fresh empty copy for decoding.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.IOException;

public class EmptyMessage extends Packet {
	
	public EmptyMessage(){}

	protected void writeBody(EncodingOutputStream out) throws IOException
	{
	}

	protected void readBody(BinaryReader in) throws IOException,ClassNotFoundException
	{
	}

	public Packet newInstance() {
		return new EmptyMessage();
	}

}
