package com.zalvavio.foundation.base;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.foundation.Keyed;
import com.zalvavio.foundation.PairListener;
import com.zalvavio.foundation.RangeVector;
import com.zalvavio.foundation.SortedElementList;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * The event dictionary is an ordered array of keyed entries. Where the key is
 * a unique, case sensitive identifier within the current dictionary. Each
 * entry may hold an array or single value of
 * <ul>
 * <li>java.lang.String
 * <li>java.lang.Integer
 * <li>java.lang.Boolean
 * <li>java.lang.Character
 * <li>java.lang.Short
 * <li>java.lang.Float
 * <li>java.lang.Byte
 * <li>java.lang.Double
 * <li>java.lang.Long
 * <li>com.zalvavio.foundation.base.EventDictionary
 * </ul>
 */

public class EventDictionary
	extends AbstractStreamHandler
	implements Cloneable, PairListener
{
	public static String version =
		"$Name: nirvana_3_1 $ - $Revision: 1.66 $";

	/**
	 * These tag bytes are written by writeTo and writeValue and matched by readFrom and readArray.
	 * Each value must stay the same on both sides, or stored data will be misread. TYPE_OBJECT
	 * marks an array, and the byte after its length names the element type using the other tags.
	 */
	private static final byte TYPE_STRING = 0;
	private static final byte TYPE_LONG = 1;
	private static final byte TYPE_DOUBLE = 2;
	private static final byte TYPE_BOOLEAN = 3;
	private static final byte TYPE_INT = 4;
	private static final byte TYPE_FLOAT = 5;
	private static final byte TYPE_CHAR = 6;
	private static final byte TYPE_BYTE = 7;
	private static final byte TYPE_SHORT = 8;
	private static final byte TYPE_DICTIONARY = 9;
	private static final byte TYPE_OBJECT = 100;
	/**
	 * This caps what readArray allocates before any element has been read, and sets the chunk size
	 * for byte arrays. A large declared length only costs memory as data actually arrives.
	 */
	private static final int ARRAY_CHUNK = 1024;
	/**
	 * Separates key from value in each line of toString output and in each line read by parseLine.
	 * Only the first occurrence in a line splits it.
	 */
	private static String DELIMITER = "<delimiter>";

	// ///////////////////////////////////////////////////////////////////////////
	//
	// Instance Data Members
	//
	// ///////////////////////////////////////////////////////////////////////////

	protected SortedElementList entries;
	/**
	 * Only the string constructor or load rejecting its input sets this to false. Every other path
	 * that builds or refills the entries sets it to true, and isValid reports it.
	 */
	private boolean tagged;

	/**
	 * Create an instance of an Event Dictionary ready to be modified
	 * 
	 */
	public EventDictionary()
	{
		// The dictionary itself is registered as the entry list's duplicate listener, through
		// onPair.
		entries = new SortedElementList();
		entries.setDuplicateListener(this);
		tagged = true;
	}

	/**
	 * Create an instance of an Event Dictionary from a string
	 * 
	 */
	public EventDictionary(String values)
	{
		// The marker may appear anywhere in the text. Without it the entry list stays empty and
		// isValid returns false.
		entries = new SortedElementList();
		entries.setDuplicateListener(this);
		if (values.indexOf("EventDictionaryFlag") != -1)
		{
			tagged = true;

			load(values);
		}
		else
		{
			tagged = false;
		}
	}
	/**
	 * True whenever an entry exists for the key, whatever value it holds.
	 */
	public boolean containsKey(String key)
	{
		return entries.getElement(key)!=null;
	}


	/**
	 * Removes the entry for the key rather than setting anything.
	 */
	public void remove(String key)
	{
		// remove the name value pair
		entries.removeElement(key);
	}

	/**
	 * Merge another dictionary into this one, if a name/value pair exists in
	 * the dictionary being merged that already exists as a name value pair in
	 * this dictionary the value in this dictionary is used if
	 * updateExistingValues is set to false otherwise the value is updated in
	 * this dictionary, if there is no name/value pair in the dictionary being
	 * merged and a name value pair exists in this dictionary then the value of
	 * the name/value pair in this dictionary remains unchanged
	 * @param dictionary
	 *            the dictionary to merge with the current one
	 * @param updateExistingValues
	 *            update values in current dictionary if name/value pair exists
	 */
	public void merge(EventDictionary dictionary, boolean updateExistingValues)
	{
		// Get the entries of the dictionary being merged with this one
		SortedElementList toBeMerged = dictionary.entries;

		// An entry that throws while being read or inserted is skipped, and the loop moves on to
		// the next one.
		for (int i = 0; i < toBeMerged.size(); i++)
		{
			try
			{
				KeyedValue keyedValue = (KeyedValue) toBeMerged.elementAt(i);
				Object existing = entries.getElement(keyedValue.key);
				// Both operands are evaluated, since & does not short-circuit. With
				// updateExistingValues false, an existing entry is left untouched and the incoming
				// one dropped.
				if (existing != null & updateExistingValues)
				{
					// Removing the old entry first means the sorted insert finds no existing entry
					// for the key.
					entries.removeElement(existing);
					// The entry object from the other dictionary is inserted as it is, not through
					// copy() as in replaceWith.
					entries.insertSorted(keyedValue);
				}
				if (existing == null)
				{
					entries.insertSorted(keyedValue);
				}
			}
			catch (Exception e)
			{
			}
		}
	}
	/**
	 * Copy the values from one dictionary to another. Any existing values in
	 * this dictionary will be overwritten
	 * @param tocopy The dictionary whose values should be copied
	 */
	public void copyFrom(EventDictionary tocopy)
	{
		// Clears first so no entry of this dictionary survives.
		entries.clear();
		SortedElementList toBeMerged = tocopy.entries;
		for (int i = 0; i < toBeMerged.size(); i++)
		{
			try
			{
				Keyed keyedValue = (Keyed) toBeMerged.elementAt(i);
				// Entries are appended in the source's index order rather than inserted sorted.
				// This relies on the source list already being in key order.
				entries.append(keyedValue);
			}
			catch (Exception e)
			{
			}
		}
		// Marks the dictionary valid even if it was first built from an unrecognised string.
		tagged = true;
	}
	/**
	 * This method will replace the contents of this dictionary with another one. 
	 * When the entries are copied, the supplied dictionary can be modified by the caller
	 * without disturbing the dictionary that is accepting the new contents.
	 * @param toset The dictionary whose contents should replace the contents of this one
	 * @param ignoreNulls When false the entries are taken over as in copyFrom, otherwise each entry is copied
	 */
	public void replaceWith(EventDictionary toset, boolean ignoreNulls)
	{
		// With ignoreNulls false this is exactly copyFrom.
		if (ignoreNulls == false)
		{
			copyFrom(toset);
			return;
		}
		entries.clear();
		SortedElementList toBeMerged = toset.entries;

		for (int i = 0; i < toBeMerged.size(); i++)
		{
			try
			{
				KeyedValue keyedValue = (KeyedValue) toBeMerged.elementAt(i);
				// Each entry is passed through copy() before insertion, unlike copyFrom, which
				// appends the source's entry objects.
				keyedValue = keyedValue.copy();
				entries.addElement(keyedValue, false);
			}
			catch (Exception e)
			{
			}
		}
		tagged = true;
	}

	/**
	 * Return an enumeration of the keys is the Event Dictionary
	 * @return Enumeration of all keys in the Event Dictionary
	 */
	public Enumeration keys()
	{
		// Holds the EncodedString key objects themselves; keyNames returns their decoded strings
		// instead. Both enumerate in entry order.
		RangeVector keys = new RangeVector();
		for (int i = 0; i < entries.size(); i++)
		{
			keys.add(((KeyedValue) entries.elementAt(i)).key);
		}

		return keys.elements();
	}
	public Enumeration keyNames()
	{
		RangeVector keys = new RangeVector();
		for (int i = 0; i < entries.size(); i++)
		{
			keys.add(((KeyedValue) entries.elementAt(i)).key.getString());
		}

		return keys.elements();
	}
	/**
	 * Returns the class description of the stored value, for example "class java.lang.Integer"
	 * after setInt, or null when the key is absent.
	 */
	public String getClass(String key)
	{
		Object retVal = getRaw(key);
		if (retVal == null) return null;
		else
		{
			return retVal.getClass().toString();
		}
	}
	/**
	 * Return the raw value for the specified key, similar to the getXXX(key) 
	 * except without the cast.
	 * @param name the key requested
	 * @return the stored value, or null
	 */
	public Object get(String name)
	{
		// Strings are held wrapped in EncodedString. This unwraps them so callers get a
		// java.lang.String; every other type is returned as stored.
		Object o = getRaw(name);
		if (o instanceof EncodedString)
		{
			o = ((EncodedString) o).getString();
		}
		return o;
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setDictionary(String itemName, EventDictionary value)
	{
		putRaw(itemName, value);
	}

	public void setDictionaries(String itemName, EventDictionary[] value)
	{
		putRaw(itemName, value);
	}

	/**
	 * Returns the corresponding value of the dictionary for the the key supplied.
	 * If the key is not found or the value is not the correct type null is
	 * returned
	 * @param itemName
	 *            Key requested
	 * @return Corresponding EventDictionary, or null
	 */
	public EventDictionary getDictionary(String itemName)
	{
		Object result = getRaw(itemName);
		if (!(result instanceof EventDictionary))
		{
			return null;
		}
		else
		{
			return (EventDictionary) result;
		}
	}

	public EventDictionary[] getDictionaries(String itemName)
	{
		Object result = getRaw(itemName);
		if (!(result instanceof EventDictionary[]))
		{
			return null;
		}
		else
		{
			return (EventDictionary[]) result;
		}
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setString(String itemName, String value)
	{
		// Strings are stored wrapped in EncodedString bound to this dictionary, so getStrings
		// never returns them. Only arrays from setStrings come back there.
		putRaw(itemName, new EncodedString(this, value));
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setString(byte[] itemName, String value)
	{
		putRaw(itemName, new EncodedString(this, value));
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setStrings(String itemName, String[] value)
	{
		putRaw(itemName, value);
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setShort(String itemName, short value)
	{
		putRaw(itemName, new Short(value));
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setShorts(String itemName, short[] value)
	{
		putRaw(itemName, value);
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setByte(String itemName, byte value)
	{
		putRaw(itemName, new Byte(value));
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setBytes(String itemName, byte value[])
	{
		putRaw(itemName, value);
	}

	/**
	 * Returns the corresponding value of the dictionary for the the key supplied.
	 * If the key is not found or the value is not the correct type 0 is
	 * returned
	 * @param itemName
	 *            Key requested
	 * @return Corresponding value, or 0
	 */
	public byte getByte(String itemName)
	{
		// Any integral wrapper is accepted and narrowed to its low 8 bits, so an int 300 set with
		// setInt reads back as 44. Floating values, characters and strings give 0.
		Object res = getRaw(itemName);
		if (res == null
			|| !(res instanceof Long
				|| res instanceof Short
				|| res instanceof Byte
				|| res instanceof Integer))
		{
			return 0;
		}
		else
		{
			if (res instanceof Byte)
				return ((Byte) res).byteValue();
			else if (res instanceof Long)
				return ((Long) res).byteValue();
			else if (res instanceof Short)
				return ((Short) res).byteValue();
			else
				return ((Integer) res).byteValue();
		}
	}

	/**
	 * Returns the corresponding value of the dictionary for the the key supplied.
	 * If the key is not found or the value is not the correct type null is
	 * returned
	 * @param itemName
	 *            Key requested
	 * @return Corresponding Object, or null
	 */
	public byte[] getBytes(String itemName)
	{
		Object result = getRaw(itemName);
		if (!(result instanceof byte[]))
		{
			return null;
		}
		else
		{
			return (byte[]) result;
		}
	}

	/**
	 * Returns the corresponding value of the dictionary for the the key supplied.
	 * If the key is not found or the value is not the correct type 0 is
	 * returned
	 * @param itemName
	 *            Key requested
	 * @return Corresponding value, or 0
	 */
	public short getShort(String itemName)
	{
		// Integral wrappers narrow to 16 bits: an int 70000 reads back as 4464 (70000 - 65536).
		Object res = getRaw(itemName);
		if (res == null
			|| !(res instanceof Long
				|| res instanceof Short
				|| res instanceof Byte
				|| res instanceof Integer))
		{
			return 0;
		}
		else
		{
			if (res instanceof Short)
				return ((Short) res).shortValue();
			else if (res instanceof Byte)
				return ((Byte) res).shortValue();
			else if (res instanceof Integer)
				return ((Integer) res).shortValue();
			else
				return ((Long) res).shortValue();
		}
	}

	/**
	 * Returns the corresponding value of the dictionary for the the key supplied.
	 * If the key is not found or the value is not the correct type null is
	 * returned
	 * @param itemName
	 *            Key requested
	 * @return Corresponding Object, or null
	 */
	public short[] getShorts(String itemName)
	{
		Object result = getRaw(itemName);
		if (!(result instanceof short[]))
		{
			return null;
		}
		else
		{
			return (short[]) result;
		}
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setChar(String itemName, char value)
	{
		putRaw(itemName, new Character(value));
	}

	public void setChars(String itemName, char value[])
	{
		putRaw(itemName, value);
	}

	/**
	 * Returns the corresponding value of the dictionary for the the key supplied.
	 * If the key is not found or the value is not the correct type 0 is
	 * returned
	 * @param itemName
	 *            Key requested
	 * @return Corresponding value, or 0
	 */
	public char getChar(String itemName)
	{
		// Only a Character is accepted; a one-letter string gives 0.
		Object retVal = getRaw(itemName);
		if (!(retVal instanceof Character))
		{
			return 0;
		}
		else
		{
			return ((Character) retVal).charValue();
		}
	}

	/**
	 * Returns the corresponding value of the dictionary for the the key supplied.
	 * If the key is not found or the value is not the correct type null is
	 * returned
	 * @param itemName
	 *            Key requested
	 * @return Corresponding Object, or null
	 */
	public char[] getChars(String itemName)
	{
		Object result = getRaw(itemName);
		if (!(result instanceof char[]))
		{
			return null;
		}
		else
		{
			return (char[]) result;
		}
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setBoolean(String itemName, boolean value)
	{
		putRaw(itemName, new Boolean(value));
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setBoolean(byte[] itemName, boolean value)
	{
		putRaw(itemName, new Boolean(value));
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setBooleans(String itemName, boolean[] value)
	{
		putRaw(itemName, value);
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setInt(String itemName, int value)
	{
		putRaw(itemName, new Integer(value));
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setInt(byte[] itemName, int value)
	{
		putRaw(itemName, new Integer(value));
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setInts(String itemName, int[] value)
	{
		putRaw(itemName, value);
	}

	/**
	 * Get an int value from the dictionary
	 * 
	 * @param itemName
	 *            item in the diction to be retrieved
	 * @return retrieved item, or 0 if it is not an integer or not exist in
	 *         the Dictionary
	 */
	public int getInt(String itemName)
	{
		// Long values are narrowed to their low 32 bits, so 4294967297 (2^32 + 1) reads back as 1.
		// Float and Double give 0.
		Object res = getRaw(itemName);
		if (res == null
			|| !(res instanceof Long
				|| res instanceof Short
				|| res instanceof Byte
				|| res instanceof Integer))
		{
			return 0;
		}
		else
		{
			if (res instanceof Integer)
				return ((Integer) res).intValue();
			else if (res instanceof Byte)
				return ((Byte) res).intValue();
			else if (res instanceof Short)
				return ((Short) res).intValue();
			else
				return ((Long) res).intValue();
		}
	}
	/**
	 * Same conversions as getInt, looked up by raw key bytes instead of a String.
	 */
	public int getIntByKey(byte[] key)
	{
		Object res = getRawByKey(key);
		if (res == null
			|| !(res instanceof Long
				|| res instanceof Short
				|| res instanceof Byte
				|| res instanceof Integer))
		{
			return 0;
		}
		else
		{
			if (res instanceof Integer)
				return ((Integer) res).intValue();
			else if (res instanceof Byte)
				return ((Byte) res).intValue();
			else if (res instanceof Short)
				return ((Short) res).intValue();
			else
				return ((Long) res).intValue();
		}
	}

	/**
	 * Get an int array from the dictionary
	 * 
	 * @param itemName
	 *            item in the diction to be retrieved
	 * @return retrieved item, or null if it is not an int array or not exist in
	 *         the Dictionary
	 */
	public int[] getInts(String itemName)
	{
		// Array getters need the exact array type. An int[] is not returned by getLongs, and no
		// element conversion takes place.
		Object result = getRaw(itemName);
		if (!(result instanceof int[]))
		{
			return null;
		}
		else
		{
			return (int[]) result;
		}
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setLong(String itemName, long value)
	{
		putRaw(itemName, new Long(value));
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setLong(byte[] itemName, long value)
	{
		putRaw(itemName, new Long(value));
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setLongs(String itemName, long[] value)
	{
		putRaw(itemName, value);
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setFloat(String itemName, float value)
	{
		putRaw(itemName, new Float(value));
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setFloat(byte[] itemName, float value)
	{
		putRaw(itemName, new Float(value));
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setFloats(String itemName, float[] value)
	{
		putRaw(itemName, value);
	}

	public float getFloat(String itemName)
	{
		Object result = getRaw(itemName);

		// Both Float and Double are accepted; a Double outside float range, such as 1e40, becomes
		// Infinity. Integral values give 0.
		if (!(result instanceof Float) && (!(result instanceof Double)))
		{
			return (float) 0.0;
		}
		else
		{
			if (result instanceof Float)
				return ((Float) result).floatValue();
			else
				return ((Double) result).floatValue();
		}
	}

	public float getFloatByKey(byte[] itemName)
	{
		Object result = getRawByKey(itemName);

		if (!(result instanceof Float) && (!(result instanceof Double)))
		{
			return (float) 0.0;
		}
		else
		{
			if (result instanceof Float)
				return ((Float) result).floatValue();
			else
				return ((Double) result).floatValue();
		}
	}

	/**
	 * Returns the corresponding value of the dictionary for the the key supplied.
	 * If the key is not found or the value is not the correct type null is
	 * returned
	 * @param itemName
	 *            Key requested
	 * @return Corresponding Object, or null
	 */
	public float[] getFloats(String itemName)
	{
		Object result = getRaw(itemName);
		if (!(result instanceof float[]))
		{
			return null;
		}
		else
		{
			return (float[]) result;
		}
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setDouble(String itemName, double value)
	{
		putRaw(itemName, new Double(value));
	}

	/**
	 * Set a value in the Event Dictionary
	 * @param itemName
	 *            Key value of the item
	 * @param value
	 *            Value to be associated with the key
	 */
	public void setDoubles(String itemName, double[] value)
	{
		putRaw(itemName, value);
	}

	/**
	 * Returns the corresponding value of the dictionary for the the key supplied.
	 * If the key is not found null is returned; numeric, character and boolean
	 * values are returned in their string form
	 * @param itemName
	 *            Key requested
	 * @return Corresponding String, or null
	 */
	public String getString(String itemName)
	{
		// Goes through get, so a stored EncodedString arrives as a plain String. Numbers,
		// characters and booleans come back as their text, for example "2.5" or "true".
		Object result = get(itemName);
		if (result == null)
		{
			return null;
		}
		if (result instanceof String)
		{
			return (String) result;
		}
		else if (result instanceof Integer)
		{
			return new String("" + ((Integer) result).intValue());
		}
		else if (result instanceof Long)
		{
			return new String("" + ((Long) result).longValue());
		}
		else if (result instanceof Byte)
		{
			return new String("" + ((Byte) result).byteValue());
		}
		else if (result instanceof Character)
		{
			return new String("" + ((Character) result).charValue());
		}
		else if (result instanceof Double)
		{
			return new String("" + ((Double) result).doubleValue());
		}
		else if (result instanceof Float)
		{
			return new String("" + ((Float) result).floatValue());
		}
		else if (result instanceof Short)
		{
			return new String("" + ((Short) result).shortValue());
		}
		else if (result instanceof Boolean)
		{
			return new String("" + ((Boolean) result).booleanValue());
		}
		else
		{
			return (String) result;
		}
	}

	/**
	 * Returns the corresponding value of the dictionary for the the key supplied.
	 * If the key is not found or the value is not the correct type null is
	 * returned
	 * @param itemName
	 *            Key requested
	 * @return Corresponding Object, or null
	 */
	public String[] getStrings(String itemName)
	{
		Object result = getRaw(itemName);
		if (!(result instanceof String[]))
		{
			return null;
		}
		else
		{
			return (String[]) result;
		}
	}

	public String getStringByKey(byte[] itemName)
	{
		Object result = getRawByKey(itemName);
		// A stored EncodedString is decoded; any other value is returned through its own
		// toString().
		if (!(result instanceof EncodedString))
		{
			if (result != null)
			{
				return result.toString();
			}
			return null;
		}
		else
		{
			return ((EncodedString) result).getString();
		}
	}

	/**
	 * Returns the corresponding value of the dictionary for the the key supplied.
	 * If the key is not found or the value is not the correct type 0 is
	 * returned
	 * @param itemName
	 *            Key requested
	 * @return Corresponding value, or 0
	 */
	public long getLong(String itemName)
	{
		// Every integral wrapper widens to long without loss.
		Object result = getRaw(itemName);

		if (result == null
			|| !(result instanceof Long
				|| result instanceof Short
				|| result instanceof Byte
				|| result instanceof Integer))
		{
			return 0;
		}
		else
		{
			if (result instanceof Long)
				return (((Long) result).longValue());
			else if (result instanceof Short)
				return ((Short) result).longValue();
			else if (result instanceof Integer)
				return ((Integer) result).longValue();
			else
				return ((Byte) result).longValue();
		}
	}

	/**
	 * Returns the corresponding value of the dictionary for the the key supplied.
	 * If the key is not found or the value is not the correct type 0 is
	 * returned
	 * @param itemName
	 *            Key requested
	 * @return Corresponding value, or 0
	 */
	public long getLongByKey(byte[] itemName)
	{
		Object result = getRawByKey(itemName);

		if (result == null
			|| !(result instanceof Long
				|| result instanceof Short
				|| result instanceof Byte
				|| result instanceof Integer))
		{
			return 0;
		}
		else
		{
			if (result instanceof Long)
				return (((Long) result).longValue());
			else if (result instanceof Short)
				return ((Short) result).longValue();
			else if (result instanceof Integer)
				return ((Integer) result).longValue();
			else
				return ((Byte) result).longValue();
		}
	}

	/**
	 * Returns the corresponding value of the dictionary for the the key supplied.
	 * If the key is not found or the value is not the correct type null is
	 * returned
	 * @param itemName
	 *            Key requested
	 * @return Corresponding Object, or null
	 */
	public long[] getLongs(String itemName)
	{
		Object result = getRaw(itemName);
		if (!(result instanceof long[]))
		{
			return null;
		}
		else
		{
			return (long[]) result;
		}
	}

	/**
	 * Returns the corresponding value of the dictionary for the the key supplied.
	 * If the key is not found or the value is not the correct type false is
	 * returned
	 * @param itemName
	 *            Key requested
	 * @return Corresponding value, or false
	 */
	public boolean getBoolean(String itemName)
	{
		Object result = getRaw(itemName);
		// Only a Boolean counts; the string "true" stored with setString reads back as false.
		if (!(result instanceof Boolean))
		{
			return false;
		}
		else
		{
			return ((Boolean) result).booleanValue();
		}
	}

	public boolean getBooleanByKey(byte[] itemName)
	{
		Object result = getRawByKey(itemName);
		if (!(result instanceof Boolean))
		{
			return false;
		}
		else
		{
			return ((Boolean) result).booleanValue();
		}
	}

	/**
	 * Returns the corresponding value of the dictionary for the the key supplied.
	 * If the key is not found or the value is not the correct type null is
	 * returned
	 * @param itemName
	 *            Key requested
	 * @return Corresponding Object, or null
	 */
	public boolean[] getBooleans(String itemName)
	{
		Object result = getRaw(itemName);
		if (!(result instanceof boolean[]))
		{
			return null;
		}
		else
		{
			return (boolean[]) result;
		}
	}

	/**
	 * Returns the corresponding value of the dictionary for the the key supplied.
	 * If the key is not found or the value is not the correct type 0 is
	 * returned
	 * @param itemName
	 *            Key requested
	 * @return Corresponding value, or 0
	 */
	public double getDouble(String itemName)
	{
		Object result = getRaw(itemName);
		// A Float widens exactly, but its binary value shows: 0.1f reads back as
		// 0.10000000149011612.
		if (!(result instanceof Float) && (!(result instanceof Double)))
		{
			return 0.0;
		}
		else
		{
			if (result instanceof Double)
				return ((Double) result).doubleValue();
			else
				return ((Float) result).doubleValue();
		}
	}

	public double getDoubleByKey(byte[] itemName)
	{
		Object result = getRawByKey(itemName);
		if (!(result instanceof Float) && (!(result instanceof Double)))
		{
			return 0.0;
		}
		else
		{
			if (result instanceof Double)
				return ((Double) result).doubleValue();
			else
				return ((Float) result).doubleValue();
		}
	}

	/**
	 * Returns the corresponding value of the dictionary for the the key supplied.
	 * If the key is not found or the value is not the correct type null is
	 * returned
	 * @param itemName
	 *            Key requested
	 * @return Corresponding Object, or null
	 */
	public double[] getDoubles(String itemName)
	{
		Object result = getRaw(itemName);
		if (!(result instanceof double[]))
		{
			return null;
		}
		else
		{
			return (double[]) result;
		}
	}
	// ///////////////////////////////////////////////////////////////////////////
	//
	// Utility Routines
	//
	// ///////////////////////////////////////////////////////////////////////////

	public String toString()
	{
		Enumeration e = keys();
		// The first line carries the marker the string constructor looks for. Each following line
		// is key, delimiter and value text.
		String st = new String("EventDictionaryFlag\n");

		while (e.hasMoreElements())
		{
			String key = e.nextElement().toString();
			Object o = getRaw(key);
			st = st + key + DELIMITER + ((o == null) ? "" : o.toString()) + "\n";
		}
		return st;
	}

	/**
	 * Returns false if the dictionary was built from a string that does not
	 * hold dictionary values
	 * 
	 * @return whether the dictionary holds valid values
	 */
	public boolean isValid()
	{
		return tagged;
	}

	/**
	 * Returns the number of entries.
	 */
	public int size()
	{
		return entries.size();
	}

	public void readFrom(BinaryReader _in)
		throws java.io.IOException, ClassNotFoundException
	{
		// The count comes first. Each entry is then key bytes, one type tag, and the payload
		// writeTo wrote for that tag.
		int size = _in.readInt();
		for (int i = 0; i < size; i++)
		{
			byte[] k = _in.readBytes();
			Object value = null;
			switch (_in.readByte())
			{
				case TYPE_STRING :
					// String values stay as the raw bytes read, wrapped in EncodedString without
					// decoding here.
					value = new EncodedString(this, _in.readBytes());
					break;
				case TYPE_LONG :
					value = new Long(_in.readLong());
					break;
				case TYPE_DOUBLE :
					value = new Double(_in.readDouble());
					break;
				case TYPE_BOOLEAN :
					value = new Boolean(_in.readBoolean());
					break;
				case TYPE_INT :
					value = new Integer(_in.readInt());
					break;
				case TYPE_FLOAT :
					value = new Float(_in.readFloat());
					break;
				case TYPE_CHAR :
					// Characters travel as a one-character string; only its first char is kept.
					String st = _in.readString();
					value = new Character(st.charAt(0));
					break;
				case TYPE_BYTE :
					value = new Byte(_in.readByte());
					break;
				case TYPE_SHORT :
					value = new Short(_in.readShort());
					break;
				case TYPE_OBJECT :
					// TYPE_OBJECT is always an array, laid out by writeValue.
					value = readArray(_in);
					break;
				case TYPE_DICTIONARY :
					// A nested dictionary is read inline and recursively with its own count. Its
					// entries are complete before the next key of this one is read.
					value = new EventDictionary();
					((EventDictionary) value).readFrom(_in);
					break;
			}

			EncodedString ek = new EncodedString(this, k);
			try
			{
				// Entries are added in stream order without sorting, the index order writeTo
				// emitted them in. An exception from adding is dropped and that entry is skipped.
				entries.addElement(new KeyedValue(this, ek, value), false);
			}
			catch (Exception e)
			{
			}

		}
	}

	public void writeTo(EncodingOutputStream _out) throws java.io.IOException
	{
		// Count first, then each entry in index order; readFrom expects exactly this layout.
		_out.writeInt(entries.size());

		for (int i = 0; i < entries.size(); i++)
		{
			KeyedValue kv = (KeyedValue) entries.elementAt(i);

			EncodedString k = kv.key;
			Object o = kv.value;

			// A null value, and the String a copied null becomes, travel as a string entry.
			if ((o == null) || (o instanceof String))
				o = new EncodedString(this, (String) o);

			_out.writeByteArray(k.getBytes());

			// The order of these checks decides the tag. EventDictionary and EncodedString are
			// matched before the scalar wrappers, and anything else gets TYPE_OBJECT and is handed
			// to writeValue.
			if (o instanceof EventDictionary)
			{
				_out.writeByte(TYPE_DICTIONARY);
				((EventDictionary) o).writeTo(_out);
			}
			else if (o instanceof EncodedString)
			{
				_out.writeByte(TYPE_STRING);
				_out.writeByteArray(((EncodedString) o).getBytes());
			}
			else if (o instanceof Long)
			{
				_out.writeByte(TYPE_LONG);
				_out.writeLong(((Long) o).longValue());
			}
			else if (o instanceof Double)
			{
				_out.writeByte(TYPE_DOUBLE);
				_out.writeDouble(((Double) o).doubleValue());
			}
			else if (o instanceof Boolean)
			{
				_out.writeByte(TYPE_BOOLEAN);
				_out.writeBoolean(((Boolean) o).booleanValue());
			}
			else if (o instanceof Byte)
			{
				_out.writeByte(TYPE_BYTE);
				_out.writeByte(((Byte) o).byteValue());
			}
			else if (o instanceof Integer)
			{
				_out.writeByte(TYPE_INT);
				_out.writeInt(((Integer) o).intValue());
			}
			else if (o instanceof Float)
			{
				_out.writeByte(TYPE_FLOAT);
				_out.writeFloat(((Float) o).floatValue());
			}
			else if (o instanceof Character)
			{
				_out.writeByte(TYPE_CHAR);
				// Written as a string so readFrom can take charAt(0).
				_out.writeString(((Character) o).toString());
			}
			else if (o instanceof Short)
			{
				_out.writeByte(TYPE_SHORT);
				_out.writeShort(((Short) o).shortValue());
			}
			else
			{
				_out.writeByte(TYPE_OBJECT);
				writeValue(_out, o);
			}

		}
	}

	/**
	 * Looks up by String key; getRawByKey does the same by raw key bytes. Both return null for a
	 * missing key or an entry holding null.
	 */
	protected Object getRaw(String itemName)
	{
		// get the value from the SortedElementList, if the value
		// is found then return it
		KeyedValue kv = (KeyedValue) entries.findElement(itemName);
		if (kv != null)
		{
			return kv.value;
		}
		return null;
	}
	protected Object getRawByKey(byte[] itemName)
	{
		// get the value from the SortedElementList, if the value
		// is found then return it
		KeyedValue kv = (KeyedValue) entries.findElement(itemName);
		if (kv != null)
		{
			return kv.value;
		}
		return null;
	}

	/**
	 * Method putRaw. Put the specified value into the data structure under the
	 * specified key. Any exception raised by the insert is ignored.
	 * @param element the key
	 * @param value the value to store
	 */
	protected void putRaw(String element, Object value)
	{
		// Any exception from the insert is dropped, so callers get no sign that the value was not
		// stored. Key clashes go to onPair, registered as the list's duplicate listener.
		try
		{
			entries.insertSorted(
				new KeyedValue(
					this,
					new EncodedString(this, element),
					value));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Method putRaw. Put the specified value into the data structure under the
	 * specified key. Any exception raised by the insert is ignored.
	 * @param element the key
	 * @param value the value to store
	 */
	protected void putRaw(byte[] element, Object value)
	{
		try
		{
			entries.insertSorted(
				new KeyedValue(
					this,
					new EncodedString(this, element),
					value));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Layout is element count, element type tag, then the elements. A negative count is rejected
	 * before anything is allocated.
	 */
	private Object readArray(BinaryReader _in)
		throws java.io.IOException, ClassNotFoundException
	{
		int amount = _in.readInt();
		byte type = _in.readByte();
		int point;

		if (amount < 0)
		{
			throw new IOException("Invalid array length " + amount);
		}
		// Capacity starts at no more than ARRAY_CHUNK and grows as elements arrive. An amount of
		// 5000 goes 1024, 2048, 4096, then 5000.
		int initial = Math.min(amount, ARRAY_CHUNK);

		Object ret = null;

		switch (type)
		{
			case TYPE_STRING :
				ret = new String[initial];
				for (point = 0; point < amount; point++)
				{
					// needed is point + 1, which never exceeds amount, so the array ends exactly
					// amount long.
					ret = ensureCapacity(ret, point + 1, amount);
					((String[]) ret)[point] = _in.readString();
				}
				break;
			case TYPE_LONG :
				ret = new long[initial];
				for (point = 0; point < amount; point++)
				{
					ret = ensureCapacity(ret, point + 1, amount);
					((long[]) ret)[point] = _in.readLong();
				}
				break;
			case TYPE_DOUBLE :
				ret = new double[initial];
				for (point = 0; point < amount; point++)
				{
					ret = ensureCapacity(ret, point + 1, amount);
					((double[]) ret)[point] = _in.readDouble();
				}
				break;
			case TYPE_BOOLEAN :
				ret = new boolean[initial];
				for (point = 0; point < amount; point++)
				{
					ret = ensureCapacity(ret, point + 1, amount);
					((boolean[]) ret)[point] = _in.readBoolean();
				}
				break;
			case TYPE_INT :
				ret = new int[initial];
				for (point = 0; point < amount; point++)
				{
					ret = ensureCapacity(ret, point + 1, amount);
					((int[]) ret)[point] = _in.readInt();
				}
				break;
			case TYPE_FLOAT :
				ret = new float[initial];
				for (point = 0; point < amount; point++)
				{
					ret = ensureCapacity(ret, point + 1, amount);
					((float[]) ret)[point] = _in.readFloat();
				}
				break;
			case TYPE_CHAR :
				ret = new char[initial];
				for (point = 0; point < amount; point++)
				{
					// One read call per char, paired with one write call per char in writeValue.
					// The byte is unsigned, so chars up to 255 come back as written.
					ret = ensureCapacity(ret, point + 1, amount);
					((char[]) ret)[point] = (char) (_in.read() & 0xFF);
				}
				break;
			case TYPE_BYTE :
				ret = new byte[initial];
				// Bytes arrive in chunks of at most ARRAY_CHUNK; 2500 bytes are read as 1024, 1024
				// and 452.
				for (point = 0; point < amount;)
				{
					byte[] chunk = new byte[Math.min(amount - point, ARRAY_CHUNK)];
					_in.read(chunk);
					ret = ensureCapacity(ret, point + chunk.length, amount);
					System.arraycopy(chunk, 0, ret, point, chunk.length);
					point += chunk.length;
				}
				break;
			case TYPE_SHORT :
				ret = new short[initial];
				for (point = 0; point < amount; point++)
				{
					ret = ensureCapacity(ret, point + 1, amount);
					((short[]) ret)[point] = _in.readShort();
				}
				break;
			case TYPE_DICTIONARY :
				ret = new EventDictionary[initial];
				for (point = 0; point < amount; point++)
				{
					EventDictionary dictionary = new EventDictionary();
					// Each nested dictionary is read fully before the array grows, since its data
					// is inline and recursive.
					dictionary.readFrom(_in);
					ret = ensureCapacity(ret, point + 1, amount);
					((EventDictionary[]) ret)[point] = dictionary;
				}
				break;
		}

		return ret;
	}

	/**
	 * Returns the same array when it already holds needed elements. Otherwise it builds a new one
	 * of the same component type and copies the old contents in. The new length is the larger of
	 * double the current length and needed, but never more than amount: length 1024, needed 1025,
	 * amount 1500 gives 1500. Callers keep needed at or below amount.
	 */
	private static Object ensureCapacity(Object array, int needed, int amount)
	{
		int length = Array.getLength(array);
		if (needed <= length)
		{
			return array;
		}
		// Long arithmetic keeps length * 2 from overflowing int once length reaches 2^30.
		int grown = (int) Math.min((long) amount, Math.max((long) length * 2, (long) needed));
		Object larger = Array.newInstance(array.getClass().getComponentType(), grown);
		System.arraycopy(array, 0, larger, 0, length);
		return larger;
	}

	/**
	 * Writes the layout readArray reads: length, element type tag, then the elements in index
	 * order.
	 */
	private void writeValue(EncodingOutputStream _out, Object o)
		throws java.io.IOException
	{
		int point;

		if (o instanceof byte[])
		{
			byte[] arry = (byte[]) o;
			_out.writeInt(arry.length);
			_out.writeByte(TYPE_BYTE);
			_out.write(arry);
		}
		else if (o instanceof char[])
		{
			char[] arry = (char[]) o;
			_out.writeInt(arry.length);
			_out.writeByte(TYPE_CHAR);
			for (point = 0; point < arry.length; point++)
				_out.write(arry[point]);
		}
		else if (o instanceof boolean[])
		{
			boolean[] arry = (boolean[]) o;
			_out.writeInt(arry.length);
			_out.writeByte(TYPE_BOOLEAN);
			for (point = 0; point < arry.length; point++)
				_out.writeBoolean(arry[point]);
		}
		else if (o instanceof short[])
		{
			short[] arry = (short[]) o;
			_out.writeInt(arry.length);
			_out.writeByte(TYPE_SHORT);
			for (point = 0; point < arry.length; point++)
				_out.writeShort(arry[point]);
		}
		else if (o instanceof int[])
		{
			int[] arry = (int[]) o;
			_out.writeInt(arry.length);
			_out.writeByte(TYPE_INT);
			for (point = 0; point < arry.length; point++)
				_out.writeInt(arry[point]);
		}
		else if (o instanceof long[])
		{
			long[] arry = (long[]) o;
			_out.writeInt(arry.length);
			_out.writeByte(TYPE_LONG);
			for (point = 0; point < arry.length; point++)
				_out.writeLong(arry[point]);
		}
		else if (o instanceof float[])
		{
			float[] arry = (float[]) o;
			_out.writeInt(arry.length);
			_out.writeByte(TYPE_FLOAT);
			for (point = 0; point < arry.length; point++)
				_out.writeFloat(arry[point]);
		}
		else if (o instanceof double[])
		{
			double[] arry = (double[]) o;
			_out.writeInt(arry.length);
			_out.writeByte(TYPE_DOUBLE);
			for (point = 0; point < arry.length; point++)
				_out.writeDouble(arry[point]);
		}
		else if (o instanceof String[])
		{
			String[] arry = (String[]) o;
			_out.writeInt(arry.length);
			_out.writeByte(TYPE_STRING);
			for (point = 0; point < arry.length; point++)
				_out.writeString(arry[point]);
		}
		else if (o instanceof EventDictionary[])
		{
			EventDictionary[] arry = (EventDictionary[]) o;
			_out.writeInt(arry.length);
			_out.writeByte(TYPE_DICTIONARY);
			for (point = 0; point < arry.length; point++)
				arry[point].writeTo(_out);
		}
	}

	/**
	 * Method load.
	 * 
	 * This method loads attribute names/values from a string
	 */
	private void load(String text)
	{
		StringTokenizer fsInput = null;

		fsInput = new StringTokenizer(text, "\n");

		// The first line must equal this tag, ignoring case. Otherwise the whole text is stored
		// under the key "TAG" and the dictionary is marked invalid.
		String tagCheck = fsInput.nextToken();
		if (tagCheck.equalsIgnoreCase("EventDictionaryFlag") == false)
		{
			// this string does not hold options, it is stored as a
			// normal string
			this.setString("TAG", text);
			tagged = false;
			return;
		}
		// Each remaining line becomes one string entry.
		while (fsInput.hasMoreElements() == true)
		{
			parseLine(fsInput.nextToken());
		}
	}

	private void parseLine(String toparse)
	{
		int delPos = 0;
		// Splits at the first delimiter only: "colour<delimiter>red" gives key "colour" and value
		// "red", and any later delimiter stays in the value. Lines without one are skipped.
		delPos = toparse.indexOf(DELIMITER);

		if (delPos == -1)
		{
			return;
		}
		else
		{
			this.setString(
				toparse.substring(0, delPos),
				toparse.substring(delPos + DELIMITER.length()));
		}
	}
	//////////////////////////////////////////////////////////////////////
	//
	//	KeyedValue Listener Methods
	//
	//////////////////////////////////////////////////////////////////////

	public void onPair(Keyed existing, Keyed duplicate)
	{
		((KeyedValue) existing).value = ((KeyedValue) duplicate).value;
	}

	/**
	 * Compares as signed bytes, so values of 0x80 and up sort before ASCII: 0xC3 against 0x41
	 * gives -61 - 65 = -126. When one array is a prefix of the other, the shorter sorts first, so
	 * {1, 2} comes before {1, 2, 3}. Only the sign of the result matters.
	 */
	private static int compareBytes(byte[] a1, byte[] a2)
	{
		int len1 = a1.length;
		int len2 = a2.length;
		int lim = Math.min(len1, len2);
		int k = 0;

		while (k < lim)
		{
			byte c1 = a1[k];
			byte c2 = a2[k];

			if (c1 != c2)
				return c1 - c2;

			k++;
		}
		return len1 - len2;
	}

	//////////////////////////////////////////////////////////////////////
	//
	//	Helpers
	//
	/////////////////////////////////////////////////////////////////////

	static int compareKeys(byte[] a1, byte[] a2)
	{
		return compareBytes(a1, a2);
	}
}
