/*
 * Loads a small file, stores it and loads it again to check that key order survives. It then
 * checks duplicate handling and lines that have no value.
 */
package com.zalvavio.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalvavio.foundation.base.FoundationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * OrderedProperties keeps the order keys were read in through store and load, and refuses a key
 * it already holds.
 */
public class OrderedPropertiesTest
{
    @Test
    public void loadAndStoreKeepOrderAndRefuseDuplicates() throws Exception
    {
        OrderedProperties props = new OrderedProperties();
        // The comment line and the blank line add no keys. Spaces around '=' are trimmed, so "zeta
        // = 1" gives key zeta with value "1".
        props.load(new ByteArrayInputStream("# settings\nzeta = 1\nalpha=2\n\nmid = three\n".getBytes()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        props.store(out, "saved");
        OrderedProperties again = new OrderedProperties();
        again.load(new ByteArrayInputStream(out.toByteArray()));

        // The keys come back in file order, not alphabetical order: zeta comes before alpha.
        assertEquals(List.of("zeta", "alpha", "mid"), Collections.list(again.keyEnumeration()));
        assertEquals("three", again.get("mid"));
        assertEquals("1", again.get("zeta"));
        // Both an explicit add of a key already held and a file that repeats a key throw
        // FoundationException.
        assertThrows(FoundationException.class, () -> again.add("alpha", "4"));
        assertThrows(FoundationException.class,
            () -> new OrderedProperties().load(new ByteArrayInputStream("a=1\na=2\n".getBytes())));
    }

    @Test
    public void loadTakesALineWithoutValueAsEmptyAndReadsOn() throws Exception
    {
        OrderedProperties props = new OrderedProperties();
        // "empty=" and the bare "flag" both give the empty string, and reading continues on to
        // "last".
        props.load(new ByteArrayInputStream("a = 1\nempty=\nflag\nlast = 3\n".getBytes()));

        assertEquals(List.of("a", "empty", "flag", "last"), Collections.list(props.keyEnumeration()));
        assertEquals("", props.get("empty"));
        assertEquals("", props.get("flag"));
        assertEquals("3", props.get("last"));
    }
}
