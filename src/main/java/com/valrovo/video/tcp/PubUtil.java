package com.valrovo.video.tcp;

/**
 * Frame integers, big-endian: the most significant byte goes first.
 */
public class PubUtil {

    /**
     * The low len bytes of value, most significant first: intToByteArray(113, 4) is 00 00 00 71.
     */
    public static byte[] intToByteArray(int value, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) (value >> (8 * (len - 1 - i)));
        }
        return bytes;
    }

    /**
     * Reads the bytes as one unsigned big-endian number; 2 bytes give 0 to 65535, 4 bytes a full int.
     */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }
}
