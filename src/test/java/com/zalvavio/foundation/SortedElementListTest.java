/*
 * Drives SortedElementList with a small Keyed implementation. It checks order after shuffled
 * inserts, lookup by key, handling of duplicates, and the search for the last strictly smaller
 * key.
 */
package com.zalvavio.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * SortedElementList keeps its elements in key order on either backing vector, refuses or reports
 * duplicates, and finds by key.
 */
public class SortedElementListTest
{
    /** A plain element ordered by its long key. */
    static class Key implements Keyed
    {
        /**
         * hashCode truncates this key to an int, which is enough for the small keys used here.
         */
        final long key;

        Key(long key)
        {
            this.key = key;
        }

        public boolean lessThan(long other)
        {
            return key < other;
        }

        public boolean equals(long other)
        {
            return key == other;
        }

        public boolean lessThan(Object other)
        {
            // The cast throws ClassCastException if it is compared with anything other than a Key.
            return key < ((Key) other).key;
        }

        public boolean equals(Object other)
        {
            return other instanceof Key && key == ((Key) other).key;
        }

        public int hashCode()
        {
            return (int) key;
        }
    }

    @Test
    public void insertsInKeyOrderOnBothBackings() throws Exception
    {
        List<Long> keys = new ArrayList<>();
        // The keys are the multiples of 3 from 0 to 597, shuffled with seed 7 so the insert order
        // is the same on every run.
        for (long k = 0; k < 200; k++)
            keys.add(k * 3);
        Collections.shuffle(keys, new Random(7));

        // The default list and the list built with 5 get the same inserts and checks.
        for (SortedElementList list : new SortedElementList[] {new SortedElementList(), new SortedElementList(5)})
        {
            for (long k : keys)
                list.insertSorted(new Key(k));
            assertEquals(200, list.size());
            // Element i must hold key 3i.
            for (int i = 0; i < 200; i++)
                assertEquals(i * 3L, ((Key) list.elementAt(i)).key);
            assertEquals(30L, ((Key) list.getByKey(30)).key);
            // 31 is not a multiple of 3, so no element holds it.
            assertNull(list.getByKey(31));
            // 51 is 17 × 3, so its index is 17.
            assertEquals(17, list.indexOfKey(51));
        }
    }

    @Test
    public void duplicatesAreRefusedOrHandedToTheListener() throws Exception
    {
        SortedElementList list = new SortedElementList();
        for (long k : new long[] {1, 2, 3, 10})
            list.insertSorted(new Key(k));
        // With no duplicate listener set, inserting an existing key throws.
        assertThrows(Exception.class, () -> list.insertSorted(new Key(2)));

        Key[] pair = new Key[2];
        // Once a listener is set, a duplicate key is handed to it instead of throwing, and it is
        // not inserted, so the size stays 4.
        list.setDuplicateListener((existing, incoming) -> {
            pair[0] = (Key) existing;
            pair[1] = (Key) incoming;
        });
        Key again = new Key(3);
        list.insertSorted(again);
        assertEquals(4, list.size());
        // The keys are 1, 2, 3, 10, so index 2 holds the existing element with key 3.
        assertSame(list.elementAt(2), pair[0]);
        assertSame(again, pair[1]);
    }

    @Test
    public void findLastKeyIndexGivesTheLastSmallerKey() throws Exception
    {
        SortedElementList list = new SortedElementList();
        for (long k : new long[] {1, 2, 3, 10})
            list.insertSorted(new Key(k));
        // For 5 the smaller keys are 1, 2 and 3, with the last at index 2. For 20 the last is 10
        // at index 3. For 10 the key itself is excluded, so the result is 3 at index 2.
        assertEquals(2, list.findLastKeyIndex(5));
        assertEquals(3, list.findLastKeyIndex(20));
        assertEquals(2, list.findLastKeyIndex(10));
    }
}
