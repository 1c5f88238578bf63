package com.zalvavio;

public class Base64 {

    /**
     * Each pass encodes three input bytes into four characters, so n bytes give 4 * ceil(n / 3)
     * characters. An empty array gives an empty string.
     */
    public static String encode(byte[] arr) {

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < arr.length; i+=3) {

            sb.append(encodeGroup(arr,i ));

        }

        return sb.toString();

    }


    /**
     * Reads the input four characters at a time. Output length is length * 6 / 8 less the padding,
     * e.g. "QUJD" gives 3 bytes and "QQ==" gives 3 - 2 = 1 byte.
     */
    public static byte[] decode(String base64) {

        int padCount = 0;

        // Count the padding characters.
        for (int index = base64.length() - 1; index >= 0 && base64.charAt(index) == '='; index--) {
            padCount++;
        }

        // Create an array large enough for the base64 byte values, less the number of padding
        // characters.
        byte[] decoded = new byte[base64.length() * 6 / 8 - padCount];

        // Decode 4 character chunks.
        for (int index = 0, outputIndex = 0; index < base64.length(); index += 4, outputIndex += 3) {

            // Get the integer value of the characters at index.
            int charGroup
                    =      (fromBase64Char(base64.charAt(index    )) << 18)
                    + (fromBase64Char(base64.charAt(index + 1)) << 12)
                    + (fromBase64Char(base64.charAt(index + 2)) <<  6)
                    +  fromBase64Char(base64.charAt(index + 3));

            // Now break it down to a 3 char byte array.
            for (int inner = 0; inner < 3 && (outputIndex + inner) < decoded.length; inner++) {
                // Splits the 24 bits high byte first. The length bound stops the zero bits from
                // padding being written past the end.
                decoded[outputIndex + inner] = (byte) ((charGroup >> (8 * (2 - inner))) & 0xff);
            }

        }

        return decoded;

    }


    /**
     * length is the number of bytes after index. limit caps it at 2, so at most three bytes are
     * read even mid-array.
     */
    protected static char[] encodeGroup(byte[] arr, int index) {

        int byteGroup = 0;
        int length = arr.length - index - 1;
        int limit  = (length >= 2) ? 2 : length;

        for (int inner = 0; inner <= limit; inner++) {
            // Lifts negative bytes into 0..255 so sign bits do not spill into the neighbouring
            // byte's bits.
            int value = (arr[index + inner] < 0) ? arr[index + inner] + 256 : arr[index + inner];
            byteGroup += value << (8 * (2 - inner));
        }

        char[] out = new char[4];

        for (int i = 0; i < 4; i++) {
            // Grab the ith 6 bits
            int index6bits = (byteGroup >>> (6 * (3 - i))) & 0x3f;

            out[i] = toBase64Char(index6bits);
        }

        // One remaining byte (length 0) fills only two characters, so both tail characters become
        // '='. Two remaining bytes give one '='.
        if (length < 1) {
            out[2] = '=';
        }

        if (length < 2) {
            out[3] = '=';
        }

        return out;

    }


    /**
     * Maps 0..63 to A-Z, a-z, 0-9, '+' and '/'. Any other value gives '?'.
     */
    protected static char toBase64Char(int sixBitIndex) {

        // capital letters.
        if ((sixBitIndex >= 0) && (sixBitIndex <= 25)) {
            return (char) ('A' + sixBitIndex);
        }
        // lower case letters.
        if ((sixBitIndex >= 26) && (sixBitIndex <= 51)) {
            return (char) ('a' + (sixBitIndex - 26));
        }
        // digits.
        if ((sixBitIndex >= 52) && (sixBitIndex <= 61)) {
            return (char) ('0' + (sixBitIndex - 52));
        }
        // '+'
        if (sixBitIndex == 62) {
            return '+';
        }
        // '/'
        if (sixBitIndex == 63) {
            return '/';
        }

        return '?';

    }


    /**
     * Padding decodes as zero, so a padded group still forms a full 24-bit value.
     */
    protected static int fromBase64Char(char ch) {

        // capital letters
        if ((ch >= 'A') && (ch <= 'Z')) {
            return ch - 'A';
        }
        // lower case letters
        if ((ch >= 'a') && (ch <= 'z')) {
            return (ch - 'a') + 26;
        }
        // digits.
        if ((ch >= '0') && (ch <= '9')) {
            return (ch - '0') + 52;
        }
        // '+'
        if (ch == '+') {
            return 62;
        }
        // '/'
        if (ch == '/') {
            return 63;
        }
        // Padding counts as zero; anything else is not a base64 character.
        if (ch == '=')  {
            return 0;
        } else {
            return -1;
        }
    }

}
