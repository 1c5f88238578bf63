/*
 * Pairs an EncodedString key with a value of any type and matches and orders entries by key alone,
 * so an entry can be found by a String, a byte array, an EncodedString or another entry. The
 * long-based comparisons always answer false, so numbers never match a key. copy() duplicates an
 * entry, choosing by the value's type whether to clone it or share it.
 */
package com.zalvavio.foundation.base;

import com.zalvavio.foundation.Keyed;

class KeyedValue implements Keyed
{
	
	/**
	 * Package-visible, so other classes in this package can read and replace the key and value
	 * directly.
	 */
	EncodedString key;
	Object value;
	private final EventDictionary owner;
	public KeyedValue(EventDictionary owner, EncodedString key, Object value)
	{
		this.owner = owner;
		this.key = key;
		this.value = value;
	}

	public boolean lessThan(long other)
	{
		return false;
	}
	
	public boolean equals(long other)
	{
		return false;
	}
	
	public boolean lessThan(Object other)
	{
		return (compareKey(other) < 0);
	}
	
	public boolean equals(Object other)
	{
		return (compareKey(other) == 0);
	}

	/**
	 * Hashes the key only, which matches equals, since that compares keys and ignores values.
	 */
	public int hashCode()
	{
		return key.hashCode();
	}
	
	private int compareKey(Object o)
	{
		// Strings and byte arrays go straight to the key's compare, while EncodedStrings and
		// entries are reduced to their key bytes first.
		if (o instanceof String)
		{
			return key.compare(o);
		}
		else if (o instanceof byte[])
		{
			return key.compare(o);
		}
		else if (o instanceof EncodedString)
		{
			return key.compare(EncodedString.bytesOf((EncodedString)o));
		}
		else if (o instanceof KeyedValue)
		{
			return key.compare(EncodedString.bytesOf(((KeyedValue)o).key));
		}
		// Any other type, null included, ranks above this entry and never equals it.
		return -1;
	}

	/**
	 * Copies the entry with the same owner and key. Nested dictionaries, dictionary arrays and
	 * encoded strings get fresh copies, while Strings and primitive and String arrays stay shared
	 * with the original entry. A null value becomes an empty string, and a value of an unlisted
	 * type makes the result null.
	 */
	public KeyedValue copy()
	{
		if (value == null)
		{
			return new KeyedValue(owner, key, new String(""));
		}
		else if (value instanceof EventDictionary)
		{
			// The nested dictionary is rebuilt through copyFrom instead of being shared.
			EventDictionary dictionary = new EventDictionary();
			dictionary.copyFrom((EventDictionary)value);
			return new KeyedValue(owner,key, dictionary);
		}
		else if (value instanceof EncodedString)
		{
			EncodedString encoded = ((EncodedString)value).copy();
			return new KeyedValue(owner,key, encoded);
		}
		else if (value instanceof String)
		{
			return new KeyedValue(owner, key, value);
		}
		else if (value instanceof Long)
		{
			// Boxed values are boxed again, so the copy holds an equal but separate object.
			return new KeyedValue(owner, key, new Long(((Long)value).longValue()));
		}
		else if (value instanceof Double)
		{
			return new KeyedValue(owner, key, new Double(((Double)value).doubleValue()));
		}
		else if (value instanceof Boolean)
		{
			return new KeyedValue(owner, key, new Boolean(((Boolean)value).booleanValue()));
		}
		else if (value instanceof Byte)
		{
			return new KeyedValue(owner, key, new Byte(((Byte)value).byteValue()));
		}
		else if (value instanceof Integer)
		{
			return new KeyedValue(owner, key, new Integer(((Integer)value).intValue()));
		}
		else if (value instanceof Float)
		{
			return new KeyedValue(owner, key, new Float(((Float)value).floatValue()));
		}
		else if (value instanceof Character)
		{
			return new KeyedValue(owner, key, new Character(((Character)value).charValue()));
		}
		else if (value instanceof Short)
		{
			return new KeyedValue(owner,key, new Short(((Short)value).shortValue()));
		}
		else if (value instanceof long[])
		{
			return new KeyedValue(owner,key, value);
		}
		else if (value instanceof double[])
		{
			return new KeyedValue(owner,key, value);
		}
		else if (value instanceof boolean[])
		{
			return new KeyedValue(owner,key, value);
		}
		else if (value instanceof int[])
		{
			return new KeyedValue(owner,key, value);
		}
		else if (value instanceof float[])
		{
			return new KeyedValue(owner,key, value);
		}
		else if (value instanceof char[])
		{
			return new KeyedValue(owner,key, value);
		}
		else if (value instanceof short[])
		{
			return new KeyedValue(owner,key, value);
		}
		else if (value instanceof byte[])
		{
			return new KeyedValue(owner,key, value);
		}
		else if (value instanceof String[])
		{
			return new KeyedValue(owner,key, value);
		}
		else if (value instanceof EventDictionary[])
		{
			EventDictionary[] vals = (EventDictionary[])value;
			EventDictionary[] values = new EventDictionary[vals.length];
			for (int i=0;i<vals.length;i++)
			{
				values[i] = new EventDictionary();
				// Each element goes through replaceWith with true, unlike the single-dictionary
				// branch, which uses copyFrom.
				values[i].replaceWith( vals[i],true);
			}
			return new KeyedValue(owner,key, values);
		}
		
		return null;
		
	}

}
