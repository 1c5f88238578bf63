/*
 * Checks that building fOaklandURLHandler.SetupEnvironment registers an MD4 MessageDigest under
 * the provider name my-Channels. It also checks that this digest matches the RFC 1320 test vectors
 * when one instance is reused for every input.
 */
package com.zalvavio.foundation.drivers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalvavio.foundation.drivers.jdk.v1_4_1.fOaklandURLHandler;
import com.zalvavio.foundation.drivers.jdk.v1_4_1.fOaklandURLHandler.SetupEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

/**
 * The HTTP handler's environment setup registers the MD4 provider needed for NTLM; the digest it
 * yields gives the RFC 1320 test vectors, and one instance is reusable after each digest.
 */
public class MD4ProviderTest
{
    /**
     * Pairs of ASCII input and the expected digest as lowercase hex.
     */
    private static final String[][] VECTORS = {
        {"", "31d6cfe0d16ae931b73c59d7e0c089c0"},
        {"a", "bde52cb31de33e46245e05fbdbd6fb24"},
        {"abc", "a448017aaf21d8525fc10ae87aa6729d"},
        {"message digest", "d9130a8164549fe818874806e1c7014b"},
        {"abcdefghijklmnopqrstuvwxyz", "d79e1c308aa5bbcdeea8ed63df412da9"},
        {"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", "043f8582f241db351ce627e153e7f0e4"},
        {"12345678901234567890123456789012345678901234567890123456789012345678901234567890", "e33b4ddc9c38f2199c3e7b164fcc0536"},
    };

    @Test
    public void setupRegistersMd4GivingRfc1320Vectors() throws Exception
    {
        // The constructor is called only for its side effect; the MD4 lookup below depends on the
        // provider it registers.
        new SetupEnvironment(new fOaklandURLHandler());
        MessageDigest md = MessageDigest.getInstance("MD4");
        assertEquals("my-Channels", md.getProvider().getName());
        // digest() resets the instance after each call, so every vector starts from a fresh state
        // on the same object.
        for (String[] v : VECTORS)
        {
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits; a negative byte such as -1 prints as ff,
            // because Formatter adds 256 to negative byte values.
            for (byte b : md.digest(v[0].getBytes(StandardCharsets.US_ASCII)))
                hex.append(String.format("%02x", b));
            assertEquals(v[1], hex.toString(), "MD4(\"" + v[0] + "\")");
        }
    }
}
