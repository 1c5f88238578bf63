/*
 * Each test builds bytes with the write helper and then checks them either byte by byte or by
 * reading them back. The values include the integer extremes and the points where the compact form
 * needs another byte.
 */
package com.zalvavio.foundation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * What EncodingOutputStream writes, BinaryReader reads back: fixed-width big-endian or compact
 * variable-length numbers, and length-prefixed UTF-8 strings within the reader's size limit.
 */
public class WireEncodingTest
{
    /**
     * The pairs 63 and 64, -64 and -65, and 8191 and 8192 sit on either side of the points where a
     * compact number grows by a byte, as the layouts in byteLayouts show.
     */
    private static final long[] LONGS = {0, 1, -1, 5, -6, 63, 64, -64, -65, 65, 8191, 8192,
        Integer.MAX_VALUE, Integer.MIN_VALUE, Long.MAX_VALUE, Long.MIN_VALUE};

    /**
     * The stream is flushed before the array is taken, because buffered bytes would otherwise be
     * missing from the result.
     */
    private static byte[] write(boolean compact, IOConsumer body) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        EncodingOutputStream out = new EncodingOutputStream(bytes, compact);
        body.accept(out);
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * java.util.function.Consumer cannot throw IOException, so the lambdas need this interface.
     */
    private interface IOConsumer
    {
        void accept(EncodingOutputStream out) throws IOException;
    }

    @Test
    public void numbersRoundTripInBothEncodings() throws Exception
    {
        for (boolean compact : new boolean[] {false, true})
        {
            // Enough values to pass the 1400-byte network buffer several times.
            byte[] wire = write(compact, out -> {
                for (int r = 0; r < 100; r++)
                    for (long v : LONGS)
                    {
                        out.writeLong(v);
                        // The casts truncate. For example, Long.MAX_VALUE becomes -1 both as an
                        // int and as a short, and the reads below compare against the same
                        // truncated value.
                        out.writeInt((int) v);
                        out.writeShort((short) v);
                    }
            });
            // The reader gets the same compact flag as the writer.
            BinaryReader in = new BinaryReader(new ByteArrayInputStream(wire), 10000, compact);
            for (int r = 0; r < 100; r++)
                for (long v : LONGS)
                {
                    assertEquals(v, in.readLong(), "long " + v + " compact=" + compact);
                    assertEquals((int) v, in.readInt(), "int " + v + " compact=" + compact);
                    assertEquals((short) v, in.readShort(), "short " + v + " compact=" + compact);
                }
            // The bytes read must equal the bytes written, so nothing was skipped or left over.
            assertEquals(wire.length, in.getBytesRead());
        }
    }

    @Test
    public void byteLayouts() throws Exception
    {
        // In plain mode, 258 is 0x0102 written big-endian in four bytes.
        assertArrayEquals(new byte[] {0, 0, 1, 2}, write(false, out -> out.writeInt(258)));
        assertArrayEquals(new byte[] {0x05}, write(true, out -> out.writeInt(5)));
        // 0x45 is 0x40 plus 5, and -6 equals ~5. For 65 below, 0x81 is 0x80 plus the low six bits
        // (1), and the next byte is 65 >> 6 = 1.
        assertArrayEquals(new byte[] {0x45}, write(true, out -> out.writeInt(-6)));
        assertArrayEquals(new byte[] {(byte) 0x81, 0x01}, write(true, out -> out.writeLong(65)));
    }

    @Test
    public void stringsRoundTripAndOversizeIsRefused() throws Exception
    {
        String big = "x".repeat(3000);
        byte[] wire = write(false, out -> {
            out.writeString("h\u00e9llo \u20ac");
            // A null string is read back as "".
            out.writeString(null);
            out.writeString(big);
            out.writeByteArray(new byte[] {1, 2, 3});
        });
        BinaryReader in = new BinaryReader(new ByteArrayInputStream(wire));
        assertEquals("h\u00e9llo \u20ac", in.readString());
        assertEquals("", in.readString());
        assertEquals(big, in.readString());
        assertArrayEquals(new byte[] {1, 2, 3}, in.readBytes());

        // A limit of 100 is below the 3000-byte string, so readString must throw IOException
        // instead of returning it.
        BinaryReader small = new BinaryReader(new ByteArrayInputStream(write(false, out -> out.writeString(big))), 100);
        assertThrows(IOException.class, small::readString);
    }

    @Test
    public void byteFFIsDataForRangedReadsAndUnread() throws Exception
    {
        // Byte 0xFF is -1 when read as a byte. The ranged read must still return 3 and keep 0xFF
        // as data, and an unread byte must come back as the same 0xFF.
        BinaryReader in = new BinaryReader(new ByteArrayInputStream(new byte[] {1, (byte) 0xFF, 2, (byte) 0xFF}));
        byte[] three = new byte[3];
        assertEquals(3, in.read(three, 0, 3));
        assertArrayEquals(new byte[] {1, (byte) 0xFF, 2}, three);
        byte last = in.readByte();
        in.unreadByte(last);
        assertEquals((byte) 0xFF, in.readByte());
    }

    @Test
    public void nameKeySizeMatchesWhatItWrites() throws Exception
    {
        // The name is lowercased to "abc", and building with a name sets the bytes that writeTo
        // needs.
        NameKey key = new NameKey("Abc");
        assertEquals(write(false, key::writeTo).length, key.serializedSize());
    }

    @Test
    public void namedBlobIsUnequalToOtherObjects()
    {
        NamedBlob blob = new NamedBlob("prop", new byte[] {1, 2});
        // Comparing with a boxed Integer or with null must give false.
        assertFalse(blob.equals(Integer.MAX_VALUE));
        assertFalse(blob.equals(null));
    }
}
