package com.pelveno.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character sets used when writing PDF syntax.
 *
 */
public final class Charsets
{
    /**
     * PDF syntax is written byte for byte in ISO-8859-1.
     */
    public static final Charset DEFAULT = StandardCharsets.ISO_8859_1;
}
