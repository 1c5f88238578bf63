/*
 * Tests for EventDictionary that fill a dictionary through the typed setters and check that the
 * getters return the same values. The value travels one of three ways: through writeTo and
 * readFrom in the overTheWire helper, through the toString text form, or through replaceWith
 * copies. Each test builds its own dictionaries. The last test also changes the static
 * ProtocolConstants.ENCODING and puts it back in a finally block, so no other test sees the
 * change.
 */
package com.zalvavio.foundation.base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * An EventDictionary gives back each value with its type, also after travelling the wire or being
 * copied, and is rebuilt from its own text form; a text that is no dictionary gives an invalid but
 * usable one. A null value travels as an empty string and leaves the entries after it whole, and
 * chars up to 255 come back as written. Equal keys hash alike, and compare also without the
 * protocol encoding.
 */
public class EventDictionaryTest
{
    @Test
    public void keepsTypedValuesOverTheWire() throws Exception
    {
        EventDictionary inner = new EventDictionary();
        inner.setString("k", "v");
        EventDictionary dict = new EventDictionary();
        dict.setString("colour", "red");
        dict.setInt("count", 7);
        dict.setLong("big", 1L << 40);
        dict.setDouble("ratio", 2.5);
        dict.setBoolean("ok", true);
        dict.setInts("list", new int[] {1, -2, 3});
        dict.setDictionary("inner", inner);
        // Setting colour a second time replaces the earlier value, so only blue may come back
        // after the trip.
        dict.setString("colour", "blue");

        EventDictionary back = overTheWire(dict);

        assertEquals("blue", back.getString("colour"));
        assertEquals(7, back.getInt("count"));
        assertEquals(1L << 40, back.getLong("big"));
        assertEquals(2.5, back.getDouble("ratio"));
        assertTrue(back.getBoolean("ok"));
        assertArrayEquals(new int[] {1, -2, 3}, back.getInts("list"));
        assertEquals("v", back.getDictionary("inner").getString("k"));
        // An int-array getter on a key that holds a single int gives null instead of converting
        // the value.
        assertNull(back.getInts("count"));
    }

    @Test
    public void survivesItsOwnTextForm()
    {
        EventDictionary dict = new EventDictionary();
        dict.setString("colour", "red");
        dict.setInt("count", 7);

        // The rebuilt dictionary's count entry is read with getString and compared to the text
        // "7", not to the int.
        EventDictionary back = new EventDictionary(dict.toString());
        assertTrue(back.isValid());
        assertEquals("red", back.getString("colour"));
        assertEquals("7", back.getString("count"));

        // Text that is not a dictionary's form gives an object that reports itself invalid but
        // still stores and returns new entries.
        EventDictionary plain = new EventDictionary("just some words");
        assertFalse(plain.isValid());
        assertNull(plain.getString("colour"));
        plain.setString("colour", "green");
        assertEquals("green", plain.getString("colour"));
    }

    @Test
    public void keepsNullEntriesAndLatinCharsOverTheWire() throws Exception
    {
        EventDictionary dict = new EventDictionary();
        // A null string array is the entry that must not disturb the entries written after it.
        dict.setStrings("a", null);
        dict.setChars("chars", "a\u00e9".toCharArray());
        dict.setInt("count", 7);
        EventDictionary copy = new EventDictionary();
        // The copy is taken before anything is sent, so the copy's own entries after the null one
        // are checked separately below.
        copy.replaceWith(dict, true);

        EventDictionary back = overTheWire(dict);
        assertEquals("", back.getString("a"));
        assertArrayEquals("a\u00e9".toCharArray(), back.getChars("chars"));
        assertEquals(7, back.getInt("count"));
        assertEquals(7, overTheWire(copy).getInt("count"));
        // The text form joins a key to its value with the literal <delimiter> marker.
        assertTrue(dict.toString().contains("count<delimiter>7"));
    }

    @Test
    public void aCopyOfACopyKeepsEveryEntry()
    {
        EventDictionary dict = new EventDictionary();
        dict.setStrings("a", null);
        dict.setString("b", "x");
        EventDictionary copy = new EventDictionary();
        copy.replaceWith(dict, true);
        EventDictionary again = new EventDictionary();
        // A second copy checks that the copy of a null entry can itself be copied.
        again.replaceWith(copy, true);

        assertEquals("", again.getString("a"));
        assertEquals("x", again.getString("b"));
    }

    @Test
    public void equalKeysHashAlikeAndCompareWithoutTheEncoding()
    {
        EventDictionary one = new EventDictionary();
        one.setString("colour", "red");
        EventDictionary two = new EventDictionary();
        two.setString("colour", "red");
        // Two separate dictionaries with the same key must give keys that are equal and hash
        // alike, or the HashSet lookup misses.
        assertTrue(new HashSet<>(List.of(one.keys().nextElement())).contains(two.keys().nextElement()));
        // The same rule holds for the stored entry objects, which are reached here through the
        // entries field.
        assertTrue(new HashSet<>(List.of(one.entries.elementAt(0))).contains(two.entries.elementAt(0)));

        String encoding = ProtocolConstants.ENCODING;
        // With ENCODING cleared, containsKey must still find the key; the finally block restores
        // the shared static value for later tests.
        ProtocolConstants.ENCODING = null;
        try
        {
            assertTrue(one.containsKey("colour"));
        }
        finally
        {
            ProtocolConstants.ENCODING = encoding;
        }
    }

    /**
     * Writes the dictionary into memory and flushes so every byte reaches the buffer, then reads
     * those bytes into a fresh, empty dictionary.
     */
    private static EventDictionary overTheWire(EventDictionary dict) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        EncodingOutputStream out = new EncodingOutputStream(bytes);
        dict.writeTo(out);
        out.flush();
        EventDictionary back = new EventDictionary();
        back.readFrom(new BinaryReader(new ByteArrayInputStream(bytes.toByteArray())));
        return back;
    }
}
