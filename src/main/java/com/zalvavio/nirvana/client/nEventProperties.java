package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.EventDictionary;

import java.util.Enumeration;

/**
 * Holds a set of typed properties and has methods for accessing the
 * properties contained within.
 */

public class nEventProperties {
	
	/* Dictionary containing the properties accessed by this nEventProperties */
	protected EventDictionary dictionary;
	
	/**
	 * Constructs a new nEventProperties object, with no properties.
	 */
	public nEventProperties() {
		dictionary = new EventDictionary();
	}

	/**
	 * Constructs a new nEventProperties object, from a previously created
	 * instance. This keeps the properties from the original, while enabling the
	 * addition of more.
	 * 
	 * @param eventProperties -
	 *            to be copied.
	 */
	public nEventProperties(nEventProperties eventProperties) {
		dictionary = new EventDictionary();
		dictionary.copyFrom(eventProperties.dictionary);	
	}
	
	/**
	 * Constructs a new nEventProperties object, from a previously created
	 * instance and a new set of properties
	 * 
	 * @param eventProperties -
	 *            to be copied.
	 * @param defaultOverriden set to override duplicate key names
	 */
	public nEventProperties(nEventProperties eventProperties, boolean defaultOverriden) {
		dictionary = new EventDictionary();
		dictionary.replaceWith(eventProperties.dictionary, defaultOverriden);	
	}
	

	/**
	 * Constructs a new nEventProperties object from the supplied string
	 * 
	 * @param string -
	 *            passed to the underlying dictionary
	 */
	public nEventProperties(String string) {
		dictionary = new EventDictionary(string);
	}

	/**
	 * Returns true if properties contains the key supplied
	 * 
	 * @param key -
	 *            The Key you are looking for in this class
	 * @return true if the Key is contained in the class
	 */
	public boolean containsKey(String key) {
		return dictionary.containsKey(key);
	}

	/**
	 * Removes the supplied key from properties (if it exists)
	 * 
	 * @param key -
	 *            the property you want to remove
	 */
	public void remove(String key) {
		dictionary.remove(key);
	}

	/**
	 * Merges the supplied properties object into this one
	 * 
	 * @param prop -
	 *            the properties you want to merge
	 * @param conflictProp -
	 *            what to do if there is a conflict in the merge - true = if
	 *            there is a conflict properties in the new object will replace
	 *            the existing ones; false = if there is conflict in the
	 *            properties then the existing ones will be retained
	 */
	public void merge(nEventProperties prop, boolean conflictProp) {
		dictionary.merge(prop.dictionary, conflictProp);
	}

	/**
	 * Copies all data from the supplied object to this one
	 * 
	 * @param prop -
	 *            the properties you want to copy
	 */
	public void copy(nEventProperties prop) {
		dictionary.copyFrom(prop.dictionary);
	}

	/**
	 * Returns all the keys contained in this properties object
	 * 
	 * @return An enumeration of Keys in this properties
	 */
	public Enumeration getKeys() {
		return dictionary.keys();
	}
	
	/**
	 * Returns all the key names contained in this properties object
	 * 
	 * @return An enumeration <String> of Key names in this properties
	 */
	public Enumeration getKeysAsStrings() {
		return dictionary.keyNames();
	}	

	/**
	 * Returns the class type of the property requested
	 * 
	 * @param key -
	 *            the Key you want the class of
	 * @return A string representing the class of the object contained in the
	 *         property
	 */
	public String getClass(String key) {
		return dictionary.getClass(key);
	}

	/**
	 * Returns the value (as an Object) if a property exists with a key matching
	 * the key supplied
	 * 
	 * @param key -
	 *            the Key you want the value of
	 * @return The value associated with the key
	 */
	public Object get(String key) {
		Object obj = dictionary.get(key);
		if (obj instanceof EventDictionary) {
			nEventProperties ne = new nEventProperties();
			ne.dictionary = dictionary.getDictionary(key);
			return ne;
		} else if (obj instanceof EventDictionary[]) {
			EventDictionary[] d = dictionary.getDictionaries(key);
			nEventProperties[] e = new nEventProperties[d.length];
			for (int i = 0; i < e.length; i++) {
				e[i] = new nEventProperties();
				e[i].dictionary = d[i];
			}
			return e;
		} else {
			return obj;	
		}
	}

	
	/**
	 * Sets a new nEventProperties with the value supplied for the key specified
	 * 
	 * @param key -
	 *            the key you wish to set
	 * @param dict
	 *            the new value to give the key
	 */
	public void put(String key, nEventProperties dict) {
		dictionary.setDictionary(key, dict.dictionary);
	}

	/**
	 * Sets a new nEventProperties Array with the value supplied for the key specified
	 * 
	 * @param key -
	 *            the key you wish to set
	 * @param dict
	 *            the new value to give the key
	 */
	public void put(String key, nEventProperties[] dict) {
		EventDictionary[] e = new EventDictionary[dict.length];
		for (int i = 0; i < dict.length; i++) {
			e[i] = dict[i].dictionary;
		}
		dictionary.setDictionaries(key, e);
	}

	/**
	 * Gets an nEventProperties with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to get
	 * @return The nEventProperties associated with the supplied key
	 */
	public nEventProperties getDictionary(String key) {
		nEventProperties ne = new nEventProperties();
		ne.dictionary = dictionary.getDictionary(key);
		return ne;
	}

	/**
	 * Gets an nEventProperties array with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to get
	 * @return The nEventProperties array associated with the supplied key
	 */
	public nEventProperties[] getDictionaryArray(String key) {
		EventDictionary[] d = dictionary.getDictionaries(key);
		nEventProperties[] e = new nEventProperties[d.length];
		for (int i = 0; i < e.length; i++) {
			e[i] = new nEventProperties();
			e[i].dictionary = d[i];
		}
		return e;
	}

	/**
	 * Returns the size of the properties
	 * 
	 * @return The size of the properties
	 */
	public int getSize() {
		return dictionary.size();
	}

	/**
	 * Sets or overrides a String property with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to set
	 * @param value -
	 *            the new value to give the key
	 */
	public void put(String key, String value) {
		dictionary.setString(key, value);
	}

	/**
	 * Sets or overrides a String array with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to set
	 * @param value -
	 *            the new value to give the key
	 */
	public void put(String key, String[] value) {
		dictionary.setStrings(key, value);
	}

	/**
	 * Sets or overrides a short with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to set
	 * @param value -
	 *            the new value to give the key
	 */
	public void put(String key, short value) {
		dictionary.setShort(key, value);
	}

	/**
	 * Sets or overrides a short array with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to set
	 * @param value -
	 *            the new value to give the key
	 */
	public void put(String key, short[] value) {
		dictionary.setShorts(key, value);
	}

	/**
	 * Sets or overrides a byte with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to set
	 * @param value -
	 *            the new value to give the key
	 */
	public void put(String key, byte value) {
		dictionary.setByte(key, value);
	}

	/**
	 * Sets or overrides a byte array with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to set
	 * @param value -
	 *            the new value to give the key
	 */
	public void put(String key, byte[] value) {
		dictionary.setBytes(key, value);
	}

	/**
	 * Gets a byte with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to get
	 * @return The byte associated with the supplied key
	 */
	public byte getByte(String key) {
		return dictionary.getByte(key);
	}

	/**
	 * Gets a byte[] with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to get
	 * @return The byte array associated with the supplied key
	 */
	public byte[] getByteArray(String key) {
		return dictionary.getBytes(key);
	}

	/**
	 * Gets a short with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to get
	 * @return The short associated with the supplied key
	 */
	public short getShort(String key) {
		return dictionary.getShort(key);
	}

	/**
	 * Gets a short[] with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to get
	 * @return The short array associated with the supplied key
	 */
	public short[] getShortArray(String key) {
		return dictionary.getShorts(key);
	}

	/**
	 * Sets or overrides a char with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to set
	 * @param value -
	 *            the new value to give the key
	 */
	public void put(String key, char value) {
		dictionary.setChar(key, value);
	}

	/**
	 * Sets or overrides a char array with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to set
	 * @param value -
	 *            the new value to give the key
	 */
	public void put(String key, char[] value) {
		dictionary.setChars(key, value);
	}

	/**
	 * Gets a char with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to get
	 * @return The char associated with the supplied key
	 */
	public char getChar(String key) {
		return dictionary.getChar(key);
	}

	/**
	 * Gets a char[] with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to get
	 * @return The char array associated with the supplied key
	 */
	public char[] getCharArray(String key) {
		return dictionary.getChars(key);
	}

	/**
	 * Sets or overrides a boolean with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to set
	 * @param value -
	 *            the new value to give the key
	 */
	public void put(String key, boolean value) {
		dictionary.setBoolean(key, value);
	}

	/**
	 * Sets or overrides a boolean array with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to set
	 * @param value -
	 *            the new value to give the key
	 */
	public void put(String key, boolean[] value) {
		dictionary.setBooleans(key, value);
	}

	/**
	 * Sets or overrides a int with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to set
	 * @param value -
	 *            the new value to give the key
	 */
	public void put(String key, int value) {
		dictionary.setInt(key, value);
	}

	/**
	 * Sets or overrides a int array with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to set
	 * @param value -
	 *            the new value to give the key
	 */
	public void put(String key, int[] value) {
		dictionary.setInts(key, value);
	}

	/**
	 * Gets a int with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to get
	 * @return The int associated with the supplied key
	 */
	public int getInt(String key) {
		return dictionary.getInt(key);
	}

	/**
	 * Gets a int array with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to get
	 * @return The int array associated with the supplied key
	 */
	public int[] getIntArray(String key) {
		return dictionary.getInts(key);
	}

	/**
	 * Sets or overrides a long with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to set
	 * @param value -
	 *            the new value to give the key
	 */
	public void put(String key, long value) {
		dictionary.setLong(key, value);
	}

	/**
	 * Sets or overrides a long array with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to set
	 * @param value -
	 *            the new value to give the key
	 */
	public void put(String key, long[] value) {
		dictionary.setLongs(key, value);
	}

	/**
	 * Sets or overrides a float with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to set
	 * @param value -
	 *            the new value to give the key
	 */
	public void put(String key, float value) {
		dictionary.setFloat(key, value);
	}

	/**
	 * Sets or overrides a float array with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to set
	 * @param value -
	 *            the new value to give the key
	 */
	public void put(String key, float[] value) {
		dictionary.setFloats(key, value);
	}

	/**
	 * Gets a float with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to get
	 * @return The float associated with the supplied key
	 */
	public float getFloat(String key) {
		return dictionary.getFloat(key);
	}

	/**
	 * Gets a float[] with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to get
	 * @return The float array associated with the supplied key
	 */
	public float[] getFloatArray(String key) {
		return dictionary.getFloats(key);
	}

	/**
	 * Sets or overrides a double with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to set
	 * @param value -
	 *            the new value to give the key
	 */
	public void put(String key, double value) {
		dictionary.setDouble(key, value);
	}

	/**
	 * Sets or overrides a double array with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to set
	 * @param value -
	 *            the new value to give the key
	 */
	public void put(String key, double[] value) {
		dictionary.setDoubles(key, value);
	}

	/**
	 * Gets a String with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to get
	 * @return The String associated with the supplied key
	 */
	public String getString(String key) {
		return dictionary.getString(key);
	}

	/**
	 * Gets a String[] with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to get
	 * @return The String array associated with the supplied key
	 */
	public String[] getStringArray(String key) {
		return dictionary.getStrings(key);
	}

	/**
	 * Gets a long with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to get
	 * @return The long associated with the supplied key
	 */
	public long getLong(String key) {
		return dictionary.getLong(key);
	}

	/**
	 * Gets a long[] with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to get
	 * @return The long array associated with the supplied key
	 */
	public long[] getLongArray(String key) {
		return dictionary.getLongs(key);
	}

	/**
	 * Gets a boolean with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to get
	 * @return The boolean associated with the supplied key
	 */
	public boolean getBoolean(String key) {
		return dictionary.getBoolean(key);
	}

	/**
	 * Gets a boolean[] with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to get
	 * @return The boolean array associated with the supplied key
	 */
	public boolean[] getBooleanArray(String key) {
		return dictionary.getBooleans(key);
	}

	/**
	 * Gets a double with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to get
	 * @return The double associated with the supplied key
	 */
	public double getDouble(String key) {
		return dictionary.getDouble(key);
	}

	/**
	 * Gets a double[] with the corresponding key
	 * 
	 * @param key -
	 *            the key you wish to get
	 * @return The double array associated with the supplied key
	 */
	public double[] getDoubleArray(String key) {
		return dictionary.getDoubles(key);
	}
	
	/**
	 * Checks the integrity of the dictionary.
	 * 
	 * @return true is dictionary is ok
	 */
	public boolean isValid(){
		return dictionary.isValid();
	}	

	/*
	 * Sets the internal dictionary object to the one supplied
	 */
	protected void setDictionary(nEventProperties dict) {
		dictionary = dict.dictionary;
	}
	
	protected nEventProperties(EventDictionary dict){
		dictionary = dict;
	}

	/**
	 * Returns the contents of this EventProperties as a string
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		Enumeration<String> e = getKeysAsStrings();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			Object dataObject = get(key);
			if (dataObject instanceof nEventProperties) {
				sb.append("[" + dataObject.toString() + "]");
			} else if (dataObject instanceof nEventProperties[]) {
				nEventProperties[] list = (nEventProperties[]) dataObject;
				for (int i=0;i<list.length;i++){
					sb.append( i + "[ "+i+" " + list[i].toString() + "]");	
				}
			} else {
				sb.append("" + key + ":" + get(key) + " ");
			}

		}

		return sb.toString();

	}
}
