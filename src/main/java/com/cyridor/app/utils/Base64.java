/*
 * Encodes byte arrays to standard Base64 text with '=' padding and decodes such text back, using
 * two lookup tables filled once in the static initializer. encode takes the input three bytes at a
 * time, turns each 24-bit group into four characters, and pads a one- or two-byte tail. decode
 * strips whitespace, checks that the remaining length is a multiple of four, and reads every group
 * but the last strictly. It then handles padding in the last group and returns null for malformed
 * input instead of throwing.
 */
package com.cyridor.app.utils;

/**
 * Translates between byte arrays and Base64 strings.
 */
public final class Base64 {

    private static final int TABLE_SIZE = 128;

    private static final int ALPHABET_SIZE = 64;

    private static final int BITS_PER_GROUP = 24;

    private static final int BITS_PER_BYTE = 8;

    private static final int BITS_PER_TWO_BYTES = 16;

    private static final int CHARS_PER_GROUP = 4;

    private static final int SIGN_BIT_MASK = -128;

    private static char PAD_CHAR = '=';
    private static byte[] DECODE_TABLE = new byte[TABLE_SIZE];
    private static char[] ENCODE_TABLE = new char[ALPHABET_SIZE];

    static {
        // Every slot starts at -1, the marker isBase64Char uses to reject characters outside the
        // alphabet.
        for (int i = 0; i < TABLE_SIZE; i++) {
            DECODE_TABLE[i] = -1;
        }
        // Maps A..Z to 0..25, a..z to 26..51 and 0..9 to 52..61, with '+' and '/' as 62 and 63;
        // ENCODE_TABLE below is the exact inverse.
        for (int i = 'Z'; i >= 'A'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }
        for (int i = 'z'; i >= 'a'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'a' + 'Z' - 'A' + 1);
        }
        for (int i = '9'; i >= '0'; i--) {
            DECODE_TABLE[i] = (byte) (i - '0' + 'z' - 'a' + 'Z' - 'A' + 2);
        }
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;

        int i;
        int j;
        for (i = 0; i <= 25; i++) {
            ENCODE_TABLE[i] = (char) ('A' + i);
        }
        for (i = 26, j = 0; i <= 51; i++, j++) {
            ENCODE_TABLE[i] = (char) ('a' + j);
        }
        for (i = 52, j = 0; i <= 61; i++, j++) {
            ENCODE_TABLE[i] = (char) ('0' + j);
        }
        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }

    /**
     * Reports if it's a whitespace char.
     *
     * @param c char to check
     * @return true if c is a whitespace char
     */
    private static boolean isWhitespace(char c) {
        return c == ' ' || c == '\r' || c == '\n' || c == '\t';
    }

    /**
     * Reports if it's a padding char.
     *
     * @param c char to check
     * @return true if c is a padding char
     */
    private static boolean isPadChar(char c) {
        return c == PAD_CHAR;
    }

    /**
     * Reports if it's a valid Base64 encoding char: A..Z a..z 0..9 + /
     *
     * @param c char to check
     * @return true if c is a valid Base64 encoding char
     */
    private static boolean isBase64Char(char c) {
        // The range check comes first, so a character of 128 or above never indexes past the
        // table.
        return (c < TABLE_SIZE && DECODE_TABLE[c] != -1);
    }

    /**
     * Encodes a byte array into Base64 format. No blanks or line breaks are
     * inserted.
     *
     * @param in byte array to encode
     * @return A String containing only Base64 character data
     */
    public static String encode(byte[] in) {
        if (in == null) {
            return null;
        }
        int bitLength = in.length * BITS_PER_BYTE;
        if (bitLength == 0) {
            return "";
        }

        // Sizes the output from the bit count: 5 bytes give 40 bits, so groupCount is 1,
        // groupLength is 16 and chunkCount is 2, which makes 8 characters.
        int groupLength = bitLength % BITS_PER_GROUP;
        int groupCount = bitLength / BITS_PER_GROUP;
        int chunkCount = (groupLength == 0 ? groupCount : groupCount + 1);
        char[] base64 = new char[chunkCount * CHARS_PER_GROUP];

        int i = 0;
        int base64Index = 0;
        byte b0, b1, b2, b3, j, val0, val1, val2;
        for (int group = 0; group < groupCount; group++) {
            b0 = in[i++];
            b1 = in[i++];
            b2 = in[i++];

            // Splits three bytes into four 6-bit values. For "Man" (77, 97, 110), val0 is 19, the
            // second index is (1 << 4) | 6 = 22, the third is (1 << 2) | 1 = 5 and the last is 110
            // & 63 = 46, giving "TWFu".
            j = (byte) (0x0000000F & b1);
            b3 = (byte) (0x00000003 & b0);
            // Shifting a negative byte pulls in sign bits, and the XOR clears them so only the
            // byte's top bits remain: for 0xFF, (b0 >> 2) ^ 0xC0 becomes 63 as a byte, not -1.
            val0 = ((b0 & 0xFFFFFF80) == 0 ? (byte) (b0 >> 2)
                    : (byte) ((b0 >> 2) ^ 0x000000C0));
            val1 = ((b1 & 0xFFFFFF80) == 0 ? (byte) (b1 >> 4)
                    : (byte) ((b1 >> 4) ^ 0x000000F0));
            val2 = ((b2 & 0xFFFFFF80) == 0 ? (byte) (b2 >> 6)
                    : (byte) ((b2 >> 6) ^ 0x000000FC));

            base64[base64Index++] = ENCODE_TABLE[val0];
            base64[base64Index++] = ENCODE_TABLE[(b3 << 4) | val1];
            base64[base64Index++] = ENCODE_TABLE[(j << 2) | val2];
            base64[base64Index++] = ENCODE_TABLE[0x0000003F & b2];
        }
        // One leftover byte yields two characters and two pad characters; the second character
        // carries only the byte's low two bits.
        if (groupLength == BITS_PER_BYTE) {
            b0 = in[i];
            b3 = (byte) (0x00000003 & b0);
            val0 = ((b0 & 0xFFFFFF80) == 0 ? (byte) (b0 >> 2)
                    : (byte) ((b0 >> 2) ^ 0x000000C0));

            base64[base64Index++] = ENCODE_TABLE[val0];
            base64[base64Index++] = ENCODE_TABLE[b3 << 4];
            base64[base64Index++] = PAD_CHAR;
            base64[base64Index++] = PAD_CHAR;
        } else if (groupLength == BITS_PER_TWO_BYTES) {
            b0 = in[i];
            b1 = in[i + 1];
            j = (byte) (0x0000000F & b1);
            b3 = (byte) (0x00000003 & b0);
            val0 = ((b0 & 0xFFFFFF80) == 0 ? (byte) (b0 >> 2)
                    : (byte) ((b0 >> 2) ^ 0x000000C0));
            val1 = ((b1 & 0xFFFFFF80) == 0 ? (byte) (b1 >> 4)
                    : (byte) ((b1 >> 4) ^ 0x000000F0));

            base64[base64Index++] = ENCODE_TABLE[val0];
            base64[base64Index++] = ENCODE_TABLE[(b3 << 4) | val1];
            base64[base64Index++] = ENCODE_TABLE[j << 2];
            base64[base64Index++] = PAD_CHAR;
        }
        return new String(base64);
    }

    /**
     * Decode array. Whitespace is skipped; returns null on illegal chars or
     * invalid padding.
     *
     * @param base64Data Base64 data
     * @return decoded array of byte
     */
    public static byte[] decode(String base64Data) {
        if (base64Data == null) {
            return null;
        }
        char[] dataChars = base64Data.toCharArray();
        // stripWhitespace compacts the copy made by toCharArray in place, so only the first
        // dataLength characters are read below.
        int dataLength = stripWhitespace(dataChars);

        if (dataLength % CHARS_PER_GROUP != 0) {
            return null;
        }

        int groupCount = dataLength / CHARS_PER_GROUP;
        // Empty or all-whitespace input decodes to an empty array.
        if (groupCount == 0) {
            return new byte[0];
        }
        // Sized for full groups; a padded last group is returned as a shorter copy instead.
        byte[] decodedData = new byte[(groupCount * 3)];
        char char1;
        char char2;
        char char3;
        char char4;
        byte byte1;
        byte byte2;
        byte byte3;
        byte byte4;

        int tempIndex = 0;
        int decodedIndex = 0;
        // Every group but the last must hold four alphabet characters; '=' fails isBase64Char, so
        // padding here returns null.
        for (int group = 0; group < (groupCount - 1); group++) {
            char1 = dataChars[tempIndex++];
            char2 = dataChars[tempIndex++];
            char3 = dataChars[tempIndex++];
            char4 = dataChars[tempIndex++];
            if (!isBase64Char(char1) || !isBase64Char(char2)
                    || !isBase64Char(char3) || !isBase64Char(char4)) {
                return null;
            }
            byte1 = DECODE_TABLE[char1];
            byte2 = DECODE_TABLE[char2];
            byte3 = DECODE_TABLE[char3];
            byte4 = DECODE_TABLE[char4];
            // Table values are 0..63, so the shifts never meet a sign bit. The byte cast drops
            // bits above eight, which keeps only byte3's low two bits in the third byte.
            decodedData[decodedIndex++] = (byte) ((byte1 << 2) | (byte2 >> 4));
            decodedData[decodedIndex++] = (byte) (((byte2 & 0xf) << 4) | ((byte3 >> 2) & 0xf));
            decodedData[decodedIndex++] = (byte) (byte3 << 6 | byte4);
        }
        char1 = dataChars[tempIndex++];
        char2 = dataChars[tempIndex++];
        if (!isBase64Char(char1) || !isBase64Char(char2)) {
            return null;
        }
        byte1 = DECODE_TABLE[char1];
        byte2 = DECODE_TABLE[char2];
        char3 = dataChars[tempIndex++];
        char4 = dataChars[tempIndex++];
        byte[] tmp = null;
        if (!isBase64Char(char3) || !isBase64Char(char4)) {
            if (isPadChar(char3) && isPadChar(char4)) {
                // With "==", the second character's low four bits would be lost, so non-zero bits
                // are rejected. For "TQ==", Q is 16 and 16 & 0xf is 0, so the single byte is (19
                // << 2) | (16 >> 4) = 77.
                if ((byte2 & 0xf) != 0) {
                    return null;
                }
                tmp = new byte[(groupCount - 1) * 3 + 1];
                System.arraycopy(decodedData, 0, tmp, 0, (groupCount - 1) * 3);
                tmp[decodedIndex] = (byte) ((byte1 << 2) | (byte2 >> 4));
            } else if (isBase64Char(char3) && isPadChar(char4)) {
                byte3 = DECODE_TABLE[char3];
                // With one '=', byte3's low two bits would be lost and must be zero: "TWE=" passes
                // with E = 4 and decodes to 77 and 97.
                if ((byte3 & 0x3) != 0) {
                    return null;
                }
                tmp = new byte[(groupCount - 1) * 3 + 2];
                System.arraycopy(decodedData, 0, tmp, 0, (groupCount - 1) * 3);
                tmp[decodedIndex++] = (byte) ((byte1 << 2) | (byte2 >> 4));
                tmp[decodedIndex] = (byte) (((byte2 & 0xf) << 4) | ((byte3 >> 2) & 0xf));
            } else {
                // Any other mix, such as '=' followed by an alphabet character, is rejected.
                return null;
            }
            return tmp;
        }
        byte3 = DECODE_TABLE[char3];
        byte4 = DECODE_TABLE[char4];
        decodedData[decodedIndex++] = (byte) (byte1 << 2 | byte2 >> 4);
        decodedData[decodedIndex++] = (byte) (((byte2 & 0xf) << 4) | ((byte3 >> 2) & 0xf));
        decodedData[decodedIndex++] = (byte) (byte3 << 6 | byte4);

        return decodedData;
    }

    /**
     * Remove whitespace from char array.
     *
     * @param data char array check for whitespace.
     * @return number of non-whitespace characters in the array.
     */
    private static int stripWhitespace(char[] data) {
        if (data == null) {
            return 0;
        }
        int size = data.length;
        int index = 0;
        for (int i = 0; i < size; i++) {
            if (!isWhitespace(data[i])) {
                data[index++] = data[i];
            }
        }
        return index;
    }
}
