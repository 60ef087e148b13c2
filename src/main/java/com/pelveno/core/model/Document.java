package com.pelveno.core.model;

import com.pelveno.core.objects.ArrayObject;
import com.pelveno.core.objects.BaseObject;
import com.pelveno.core.objects.DictionaryObject;
import com.pelveno.core.objects.NameObject;
import com.pelveno.core.objects.ReferenceObject;
import com.pelveno.util.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A PDF document: its numbered objects, the catalog and the page tree. save() writes them with
 * a cross-reference table and trailer.
 *
 */
public final class Document implements Closeable
{
    private final List<BaseObject> objects = new ArrayList<>();
    private final ArrayObject kids = new ArrayObject();
    private final DictionaryObject pages = new DictionaryObject();
    private final ReferenceObject catalogReference;
    private final ReferenceObject pagesReference;

    public Document()
    {
        DictionaryObject catalog = new DictionaryObject();
        // The catalog is added before the page tree, so they are objects 1 and 2; pages and
        // streams are numbered from 3 on.
        catalogReference = addObject(catalog);
        pagesReference = addObject(pages);
        catalog.setItem(NameObject.TYPE, NameObject.CATALOG);
        catalog.setItem(NameObject.PAGES, pagesReference);
        pages.setItem(NameObject.TYPE, NameObject.PAGES);
        pages.setItem(NameObject.KIDS, kids);
        pages.setInt(NameObject.COUNT, 0);
    }

    /**
     * Adds an indirect object; objects are numbered from 1 in the order they are added.
     *
     * @param object the object
     * @return the reference to it
     */
    public ReferenceObject addObject(BaseObject object)
    {
        objects.add(object);
        return new ReferenceObject(objects.size());
    }

    /**
     * Appends the page to the document's pages.
     */
    public void addPage(Page page)
    {
        // Parent is set before the page is numbered, so it is part of the dictionary that save
        // writes.
        page.getDictionary().setItem(NameObject.PARENT, pagesReference);
        kids.add(addObject(page.getDictionary()));
        // Count is kept equal to the number of kids after every page.
        pages.setInt(NameObject.COUNT, kids.size());
    }

    /**
     * Writes the document to the file at path.
     *
     * @throws IOException if the file cannot be written
     */
    public void save(String path) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // the comment of four bytes above 127 tells readers that the file holds binary data
        write(output, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        int[] offsets = new int[objects.size()];
        for (int i = 0; i < objects.size(); i++)
        {
            // Each offset is the byte position of "n 0 obj" in the whole file. This holds because
            // output has held every byte since the header.
            offsets[i] = output.size();
            write(output, (i + 1) + " 0 obj\n");
            objects.get(i).writeTo(output);
            write(output, "\nendobj\n");
        }

        int xrefOffset = output.size();
        // The table starts at object 0, the free entry of generation 65535, so it has one row more
        // than objects. With 3 objects it reads "0 4".
        write(output, "xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets)
        {
            // The ten-digit offset makes every entry 20 bytes with its " \n" ending. Locale.ROOT
            // keeps the digits ASCII.
            write(output, String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        DictionaryObject trailer = new DictionaryObject();
        trailer.setInt(NameObject.SIZE, objects.size() + 1);
        trailer.setItem(NameObject.ROOT, catalogReference);
        write(output, "trailer\n");
        trailer.writeTo(output);
        // startxref gives the byte offset of the "xref" keyword.
        write(output, "\nstartxref\n" + xrefOffset + "\n%%EOF\n");

        // The file is opened only once the whole document is built in memory.
        try (OutputStream file = new FileOutputStream(path))
        {
            output.writeTo(file);
        }
    }

    @Override
    public void close()
    {
        objects.clear();
    }

    private static void write(OutputStream output, String syntax) throws IOException
    {
        output.write(syntax.getBytes(Charsets.DEFAULT));
    }
}
