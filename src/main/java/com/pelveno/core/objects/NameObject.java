package com.pelveno.core.objects;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A PDF name, such as /Type.
 *
 */
public final class NameObject extends BaseObject
{
    public static final NameObject BASE_FONT = new NameObject("BaseFont");
    public static final NameObject BITS_PER_COMPONENT = new NameObject("BitsPerComponent");
    public static final NameObject CATALOG = new NameObject("Catalog");
    public static final NameObject COLORSPACE = new NameObject("ColorSpace");
    public static final NameObject CONTENTS = new NameObject("Contents");
    public static final NameObject COUNT = new NameObject("Count");
    public static final NameObject DEVICE_RGB = new NameObject("DeviceRGB");
    public static final NameObject FILTER = new NameObject("Filter");
    public static final NameObject FONT = new NameObject("Font");
    public static final NameObject HEIGHT = new NameObject("Height");
    public static final NameObject IMAGE = new NameObject("Image");
    /** The filter of the JPEG data that images are embedded with. */
    public static final NameObject IMAGE_FILTER = new NameObject("DCTDecode");
    public static final NameObject KIDS = new NameObject("Kids");
    public static final NameObject LENGTH = new NameObject("Length");
    public static final NameObject MEDIA_BOX = new NameObject("MediaBox");
    public static final NameObject PAGE = new NameObject("Page");
    public static final NameObject PAGES = new NameObject("Pages");
    public static final NameObject PARENT = new NameObject("Parent");
    public static final NameObject RESOURCES = new NameObject("Resources");
    public static final NameObject ROOT = new NameObject("Root");
    public static final NameObject SIZE = new NameObject("Size");
    public static final NameObject SUBTYPE = new NameObject("Subtype");
    public static final NameObject TYPE = new NameObject("Type");
    public static final NameObject TYPE1 = new NameObject("Type1");
    public static final NameObject WIDTH = new NameObject("Width");
    public static final NameObject XOBJECT = new NameObject("XObject");

    private final String name;

    /**
     * The name must not be null, because equals and hashCode use it.
     */
    public NameObject(String name)
    {
        this.name = name;
    }

    @Override
    public boolean equals(Object other)
    {
        // Names are equal by their text, so a new NameObject("Type") finds the entry set under
        // TYPE, and dictionary keys work either way.
        return other instanceof NameObject && name.equals(((NameObject) other).name);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public void writeTo(OutputStream output) throws IOException
    {
        // The name is written without escaping, so it must hold no whitespace, PDF delimiters or
        // '#'.
        write(output, "/" + name);
    }
}
