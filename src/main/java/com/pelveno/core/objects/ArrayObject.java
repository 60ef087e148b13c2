package com.pelveno.core.objects;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A PDF array.
 *
 */
public final class ArrayObject extends BaseObject
{
    private final List<BaseObject> items = new ArrayList<>();

    public void add(BaseObject item)
    {
        items.add(item);
    }

    public int size()
    {
        return items.size();
    }

    @Override
    public void writeTo(OutputStream output) throws IOException
    {
        write(output, "[");
        for (int i = 0; i < items.size(); i++)
        {
            // Items are separated by single spaces with none inside the brackets; an empty array
            // writes "[]".
            if (i > 0)
            {
                write(output, " ");
            }
            items.get(i).writeTo(output);
        }
        write(output, "]");
    }
}
