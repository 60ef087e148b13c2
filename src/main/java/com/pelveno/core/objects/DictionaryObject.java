package com.pelveno.core.objects;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A PDF dictionary. Entries keep the order they were first set in; a null value is written as
 * null, which PDF readers take as an absent entry.
 *
 */
public final class DictionaryObject extends BaseObject
{
    private final Map<NameObject, BaseObject> items = new LinkedHashMap<>();

    public void setItem(NameObject key, BaseObject value)
    {
        // Setting a key again replaces its value but keeps the place where the key was first set.
        items.put(key, value);
    }

    public void setInt(NameObject key, int value)
    {
        setItem(key, new NumberObject(value));
    }

    @Override
    public void writeTo(OutputStream output) throws IOException
    {
        write(output, "<<");
        for (Map.Entry<NameObject, BaseObject> item : items.entrySet())
        {
            item.getKey().writeTo(output);
            write(output, " ");
            if (item.getValue() == null)
            {
                write(output, "null");
            }
            else
            {
                item.getValue().writeTo(output);
            }
            // Every value is followed by a space; an empty dictionary writes "<<>>".
            write(output, " ");
        }
        write(output, ">>");
    }
}
