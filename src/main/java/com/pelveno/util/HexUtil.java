package com.pelveno.util;

/**
 * Utility helper to for working with memory hex.
 *
 */
public final class HexUtil
{
    public static String toHex(byte b)
    {
        // OR with 0x100 forces three hex digits so substring(1) keeps a padded pair. For example,
        // 0x0A becomes "10a", then "0A", and byte -1 becomes "FF".
        return Integer.toHexString((int) b & 0xff | 0x100).substring(1).toUpperCase();
    }

    public static byte[] toHexBytes(byte b)
    {
        return toHex(b).getBytes(Charsets.DEFAULT);
    }
}
