package com.pelveno.core.model.common;

import com.pelveno.core.io.IOUtils;
import com.pelveno.core.model.Document;
import com.pelveno.core.objects.BaseObject;
import com.pelveno.core.objects.DictionaryObject;
import com.pelveno.core.objects.NameObject;
import com.pelveno.core.objects.ReferenceObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A PDF stream: a dictionary and bytes written as they are. Streams are indirect objects, so each
 * one is added to its document when created.
 *
 */
public final class StreamObject extends BaseObject
{
    private final DictionaryObject dictionary = new DictionaryObject();
    private final byte[] data;
    private final ReferenceObject reference;

    /**
     * @param document the document that holds the stream
     * @param input the stream's bytes, read to the end
     * @param closeInput whether to close input once it is read
     * @throws IOException on a read error
     */
    public StreamObject(Document document, InputStream input, boolean closeInput) throws IOException
    {
        // When closeInput is set, the input is closed even if reading it fails.
        try
        {
            data = IOUtils.toByteArray(input);
        }
        finally
        {
            if (closeInput)
            {
                input.close();
            }
        }
        // The stream is numbered only after a successful read, so a failed read adds no object to
        // the document.
        reference = document.addObject(this);
    }

    public DictionaryObject getDictionary()
    {
        return dictionary;
    }

    public ReferenceObject getReference()
    {
        return reference;
    }

    @Override
    public void writeTo(OutputStream output) throws IOException
    {
        // Length is set on every write from the data's size. It counts only the bytes between
        // "stream\n" and "\nendstream".
        dictionary.setInt(NameObject.LENGTH, data.length);
        dictionary.writeTo(output);
        write(output, "\nstream\n");
        output.write(data);
        write(output, "\nendstream");
    }
}
