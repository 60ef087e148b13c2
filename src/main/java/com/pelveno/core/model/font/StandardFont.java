package com.pelveno.core.model.font;

import com.pelveno.core.objects.DictionaryObject;
import com.pelveno.core.objects.NameObject;

/**
 * One of the standard Type 1 fonts that every PDF reader has, so nothing is embedded.
 *
 */
public final class StandardFont
{
    public static final StandardFont HELVETICA = new StandardFont("Helvetica");

    private final NameObject name;

    private StandardFont(String baseFont)
    {
        // The same name serves as the resource key and as BaseFont, so content selects this font
        // as /Helvetica.
        name = new NameObject(baseFont);
    }

    /**
     * @return the name that the font is set by in a page's resources
     */
    public NameObject getName()
    {
        return name;
    }

    /**
     * @return the font dictionary
     */
    public DictionaryObject toDictionary()
    {
        // Each call builds a new dictionary; it holds no embedded font data.
        DictionaryObject font = new DictionaryObject();
        font.setItem(NameObject.TYPE, NameObject.FONT);
        font.setItem(NameObject.SUBTYPE, NameObject.TYPE1);
        font.setItem(NameObject.BASE_FONT, name);
        return font;
    }
}
