package com.zalvavio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Base64 encodes to the standard alphabet with '=' padding and decodes its own output back, the
 * empty string included.
 */
public class Base64Test
{
    @Test
    public void encodesStandardFormAndDecodesBack()
    {
        for (int n = 0; n < 50; n++)
        {
            byte[] data = new byte[n];
            for (int i = 0; i < n; i++)
                data[i] = (byte) (i * 37 + n * 11);
            String text = Base64.encode(data);
            assertEquals(java.util.Base64.getEncoder().encodeToString(data), text, "length " + n);
            assertArrayEquals(data, Base64.decode(text), "length " + n);
        }
    }
}
