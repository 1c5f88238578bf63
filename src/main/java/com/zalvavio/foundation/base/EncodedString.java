/*
 * Holds a key as bytes in ProtocolConstants.ENCODING and decodes it to a String only on demand,
 * caching the result. Every comparison runs EventDictionary.compareKeys on raw bytes, so an
 * EncodedString can be matched against another one, a String (encoded first), a byte array, or any
 * other object through its toString. The byte[] constructor keeps the given array itself; copy()
 * is what makes an independent duplicate.
 */
package com.zalvavio.foundation.base;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

class EncodedString
{
	private final EventDictionary owner;
	public EncodedString(EventDictionary owner, byte[] bytes)
	{
		this.owner = owner;
		string = null;
		this.bytes = bytes;
	}

	public EncodedString(EventDictionary owner, String source)
	{
		this.owner = owner;
		string = null;
		// A null or empty source leaves bytes null, not an empty array.
		if ((source == null) || (source.length() <= 0))
		{
			bytes = null;
			return;
		}
		try
		{
			bytes = source.getBytes(ProtocolConstants.ENCODING);
		}
		catch (Exception e)
		{
			// Reached when encoding by name throws, including when ENCODING is null; the platform
			// default charset is used instead.
			bytes = source.getBytes();
		}
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public int compare(Object source)
	{
		return compareObject(source);
	}

	public boolean equals(Object source)
	{
		return compareObject(source) == 0;
	}

	public int hashCode()
	{
		// from the same bytes equals compares, so equal strings hash alike
		return Arrays.hashCode(bytes);
	}

	private int compareObject(Object source)
	{
		if (source instanceof EncodedString)
		{
			EncodedString dstring = (EncodedString)source;
			return EventDictionary.compareKeys(bytes, dstring.bytes);
		}
		if (source instanceof String)
		{
			String str = (String)source;
			try
			{
				return EventDictionary.compareKeys(bytes, str
						.getBytes(ProtocolConstants.ENCODING));
			}
			catch (Exception e)
			{
				// the same platform charset fallback as the constructor
				return EventDictionary.compareKeys(bytes, str.getBytes());
			}
		}
		if (source instanceof byte[])
			return EventDictionary.compareKeys(bytes, (byte[])source);
		else
			return compareObject(source.toString());
	}

	public String toString()
	{
		return getString();
	}

	public String getString()
	{
		// Null bytes make the String constructor throw, so null is returned and nothing is cached;
		// an unsupported encoding also leaves string null and returns it.
		if (string == null)
			try
			{
				string = new String(bytes, ProtocolConstants.ENCODING);
			}
			catch (UnsupportedEncodingException e)
			{
			}
			catch (NullPointerException e)
			{
				return null;
			}
		return string;
	}

	public EncodedString copy()
	{
		// an empty source string leaves no bytes to copy
		if (bytes == null)
		{
			return new EncodedString(owner, (byte[])null);
		}
		byte newbytes[] = new byte[bytes.length];
		System.arraycopy(bytes, 0, newbytes, 0, bytes.length);
		return new EncodedString(owner, newbytes);
	}

	private byte[] bytes;
	private String string;
static byte[] bytesOf(EncodedString encoded)
{
	return encoded.bytes;
}
}
