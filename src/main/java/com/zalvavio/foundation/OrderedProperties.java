package com.zalvavio.foundation;

import com.zalvavio.foundation.base.FoundationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * An OrderedProperties maintains order of keys of an inserted values.
 *
 * This allows a Properties object to write out properly organised
 * information to a stream
 *
 */
public class OrderedProperties
		implements
			Serializable {
	/**
	 * keys keeps insertion order and decides membership; values holds the mapping. Every change
	 * must update both, or list and store fail on keys with no value.
	 */
	private RangeVector keys;
	private SerializableTable values;

	/**
	 * Constructor
	 */
	public OrderedProperties() {
		super();
		keys = new RangeVector();
		values = new SerializableTable();
	}

	/**
	 * Removes a key from the properties object
	 *
	 * @param aKey key to remove
	 */
	public void remove(String aKey) throws Exception {
		// Removing an absent key throws rather than being ignored.
		if (!keys.contains(aKey))
			throw new FoundationException(aKey + " not found !");
		keys.remove(aKey);
		values.remove(aKey);
	}

	/**
	 * Returns the number of properties that are loaded into this properties object.
	 *
	 * @return int
	 */
	public int size() {
		return values.size();
	}

	/**
	 * Obtains a property from this OrderedProperties
	 *
	 * @param aKey
	 * @return Object
	 */
	public Object get(String aKey) throws Exception {
		if (!keys.contains(aKey))
			throw new FoundationException(aKey + " not found !");
		return values.get(aKey);
	}

	/**
	 * Returns whether or not this OrderedProperties contains this key
	 *
	 * @param aKey
	 * @return boolean
	 */
	public boolean containsKey(String aKey) {
		if (keys.contains(aKey))
			return true;
		else
			return false;
	}

	/** Writes out its contents in insertion order
	*/
	public void list(PrintStream aPrintStream) {
		Enumeration _enum = keys.elements();
		while (_enum.hasMoreElements()) {
			String _key = (String) _enum.nextElement();
			String _value = values.get(_key).toString();
			aPrintStream.println(_key + "\t\t=\t\t" + _value);
		}
	}

	/**
	 * Puts this object into the fOrderedProperties
	 *
	 * @param aKey
	 * @param aValue
	 *
	 * @exception Exception
	 */
	public void put(String aKey, Object aValue) throws Exception {
		// Same as add, so an existing key is never replaced; it throws instead.
		add(aKey, aValue);
	}

	/**
	 * Adds a key and value; fails if the key is already present.
	 */
	public void add(String aKey, Object aValue) throws Exception {
		if (keys.contains(aKey))
			throw new FoundationException(aKey
					+ " already found within fOrderedProperties");
		keys.add(aKey);
		values.put(aKey, aValue);
	}

	public Enumeration keyEnumeration() {
		return keys.elements();
	}

	/** Loads the properties in the given input stream, replacing the
	* current contents. Lines starting with # are ignored.
	*
	* @param aInputStream
	* @exception Exception
	*/
	public void load(InputStream aInputStream) throws Exception {
		// Flush the current data
		keys = new RangeVector();
		// Replaces both collections before reading. A failure part-way leaves only the lines read
		// so far.
		values = new SerializableTable();
		BufferedReader _reader = new BufferedReader(new InputStreamReader(
				aInputStream));
		while (true) {
			String _read = _reader.readLine();
			if (_read == null)
				break;
			// Only empty lines and lines starting with '#' are skipped; a line of spaces is
			// parsed.
			if ((_read.equals("") || (_read.startsWith("#"))))
				continue; // No data or comment
			// Get the line an split
			StringTokenizer _st = new StringTokenizer(_read, "=");
			// If more than 2 tokens were found, flag an error
			if (_st.countTokens() > 2) {
				// StringTokenizer drops empty tokens, so "a==b" passes as two tokens. A line with
				// no '=', or nothing after it, gives one token and an empty value below.
				throw new FoundationException(
						"malformed property line !");
			}
			// Get one and two
			String _key = _st.nextToken();
			// Trims at most one space per side, e.g. "key  " becomes "key ".
			if (_key.endsWith(" "))
				_key = _key.substring(0, _key.length() - 1);
			if (_key.startsWith(" "))
				_key = _key.substring(1, _key.length());
			String _value = _st.hasMoreTokens() ? _st.nextToken() : "";
			if (_value.endsWith(" "))
				_value = _value.substring(0, _value.length() - 1);
			if (_value.startsWith(" "))
				_value = _value.substring(1, _value.length());
			// Adds the strings to the fOrderedProperties
			add(_key, _value);
		}
	}

	/** Write the current values		*/
	public void store(OutputStream aOut, String aString) throws Exception {
		// The writer is flushed but never closed, so aOut stays open and remains the caller's to
		// close.
		BufferedWriter _writer = new BufferedWriter(
				new OutputStreamWriter(aOut));
		// A header already starting with '#' is written as is; otherwise "# " is prepended.
		if (aString.startsWith("#"))
			_writer.write(aString);
		else
			_writer.write("# " + aString);
		_writer.newLine();
		_writer.flush();
		Enumeration _enum = keys.elements();
		while (_enum.hasMoreElements()) {
			String _key = (String) _enum.nextElement();
			Object _obj = values.get(_key);
			// Nested OrderedProperties values are not written.
			if(_obj instanceof OrderedProperties)continue;
			String _value = _obj.toString();
			_writer.write(_key + " = " + _value);
			_writer.newLine();
			_writer.flush();
		}
	}
}
