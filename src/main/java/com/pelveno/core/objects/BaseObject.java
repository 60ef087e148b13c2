package com.pelveno.core.objects;

import com.pelveno.util.Charsets;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the PDF objects: each writes itself in PDF syntax.
 *
 */
public abstract class BaseObject
{
    public abstract void writeTo(OutputStream output) throws IOException;

    protected static void write(OutputStream output, String syntax) throws IOException
    {
        // Latin-1 turns each character up to 255 into exactly one byte.
        output.write(syntax.getBytes(Charsets.DEFAULT));
    }
}
