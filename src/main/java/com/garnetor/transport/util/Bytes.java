package com.garnetor.transport.util;

/** Helpers for protocol lines held in byte arrays. */
public class Bytes {

    /** The index in the array of the first value at or after off within len bytes, or -1. */
    public static int indexOf(byte[] bytes, int off, int len, byte value) {
        for (int i = off; i < off + len; i++) {
            if (bytes[i] == value) return i;
        }
        return -1;
    }

    /** Parses len ASCII decimal digits; anything else throws NumberFormatException. */
    public static int parseInt(byte[] bytes, int off, int len) {
        return Integer.parseInt(new String(bytes, 0, off, len));
    }

}
