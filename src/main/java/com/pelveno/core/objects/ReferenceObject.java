package com.pelveno.core.objects;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A reference to the document's indirect object of the given number.
 *
 */
public final class ReferenceObject extends BaseObject
{
    private final int number;

    public ReferenceObject(int number)
    {
        this.number = number;
    }

    @Override
    public void writeTo(OutputStream output) throws IOException
    {
        // The generation is always 0, as in "3 0 R".
        write(output, number + " 0 R");
    }
}
