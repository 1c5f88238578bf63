/*
 * Checks the collections in two ways: randomized runs against an ArrayList with fixed seeds, so a
 * failure repeats the same way, and short targeted cases.
 */
package com.zalvavio.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * BlockVector agrees with a plain list through inserts, removes and lookups, including block
 * splits of odd capacity, removed nulls and appends after a trim; CircularBuffer keeps its size
 * right, so a GrowableObjectQueue keeps every element in order as it grows.
 */
public class CollectionSlipsTest
{
    @Test
    public void blockVectorMatchesAList()
    {
        // Capacities 2 to 7 cover both even and odd block sizes, and each capacity seeds its own
        // Random.
        for (int capacity = 2; capacity <= 7; capacity++)
        {
            Random random = new Random(capacity);
            BlockVector vector = new BlockVector(capacity);
            List<Object> expected = new ArrayList<>();
            for (int step = 0; step < 400; step++)
            {
                // Op 0 inserts, op 1 removes, and ops 2 and 3 look up, so lookups are twice as
                // likely as the other two.
                int op = random.nextInt(4);
                String where = "capacity " + capacity + " step " + step;
                // An empty list can only take an insert. The index ranges over 0 to size
                // inclusive, so appends at the end are covered too.
                if (op == 0 || expected.isEmpty())
                {
                    int at = random.nextInt(expected.size() + 1);
                    vector.insertElementAt("e" + step, at);
                    expected.add(at, "e" + step);
                }
                else if (op == 1)
                {
                    int at = random.nextInt(expected.size());
                    assertEquals(expected.remove(at), vector.remove(at), where);
                }
                else
                {
                    int at = random.nextInt(expected.size());
                    assertEquals(expected.get(at), vector.elementAt(at), where);
                }
                // The size is compared after every step, so a miscount shows at the step that
                // caused it.
                assertEquals(expected.size(), vector.size(), where);
            }
            // A final sweep compares every element in order.
            for (int i = 0; i < expected.size(); i++)
                assertEquals(expected.get(i), vector.elementAt(i), "capacity " + capacity + " index " + i);
        }
    }

    @Test
    public void blockVectorCountsARemovedNullAndAppendsAfterTrim()
    {
        BlockVector vector = new BlockVector(2);
        // This builds t0, null, t2, t3, t4.
        for (int i = 0; i < 5; i++)
            vector.addElement(i == 1 ? null : "t" + i);
        // remove returns the stored null as the element, and the size must still drop from 5 to 4.
        assertNull(vector.remove(1));
        assertEquals(4, vector.size());
        // Empties the append block; trimming then cuts the array back to the blocks with data.
        vector.remove(3);
        vector.trimToSize();
        vector.addElement("t5");
        // Removing index 3 takes t4, which leaves t0, t2, t3, and adding t5 brings the size back
        // to 4.
        assertEquals(4, vector.size());
        assertEquals("t5", vector.lastElement());
    }

    @Test
    public void circularBufferKeepsItsSize() throws Exception
    {
        // Five adds into three slots drop the two oldest, so r3, r4 and r5 remain and r3 is polled
        // first.
        CircularBuffer ring = new CircularBuffer(3);
        assertNull(ring.poll());
        assertEquals(0, ring.getSize());
        for (int i = 1; i <= 5; i++)
            ring.add("r" + i);
        assertEquals(3, ring.getSize());
        assertEquals("r3", ring.poll());
        ring.clear();
        assertEquals(0, ring.getSize());

        // Starting with room for 2, nine adds force the queue to grow, and the removes check FIFO
        // order across the growth.
        GrowableObjectQueue queue = new GrowableObjectQueue(2);
        // remove on an empty queue returns null rather than throwing.
        assertNull(queue.remove());
        for (int i = 0; i < 9; i++)
            queue.add("q" + i);
        assertEquals(9, queue.size());
        for (int i = 0; i < 9; i++)
            assertEquals("q" + i, queue.remove());
        assertEquals(0, queue.size());
        assertNull(queue.remove());
    }
}
