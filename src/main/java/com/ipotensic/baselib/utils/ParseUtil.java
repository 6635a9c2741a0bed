package com.ipotensic.baselib.utils;

/** Byte helpers for the device protocol; plain Java (UdpServer uses it outside Android). */
public class ParseUtil {

    /** Bit i of b, 0 or 1. */
    public static int getBit(byte b, int i) {
        return (b >> i) & 1;
    }

    /** The big-endian short at data[offset], data[offset + 1]. */
    public static short getShortFromByteArr(byte[] data, int offset) {
        return (short) ((data[offset] << 8) | (data[offset + 1] & 0xff));
    }

    /** e.g. {0x20, 0x36} -> "20 36". */
    public static String byteToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
