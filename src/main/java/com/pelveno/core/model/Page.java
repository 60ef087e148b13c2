package com.pelveno.core.model;

import com.pelveno.core.model.common.ObjectHolder;
import com.pelveno.core.model.common.Rectangle;
import com.pelveno.core.model.font.StandardFont;
import com.pelveno.core.objects.BaseObject;
import com.pelveno.core.objects.DictionaryObject;
import com.pelveno.core.objects.NameObject;

/**
 * A page: its size, the images and fonts that its content uses, and the content.
 *
 */
public final class Page
{
    private final DictionaryObject dictionary = new DictionaryObject();
    private final DictionaryObject images = new DictionaryObject();
    private final DictionaryObject fonts = new DictionaryObject();
    private int imageCount;

    /**
     * @param mediaBox the size of the page
     */
    public Page(Rectangle mediaBox)
    {
        DictionaryObject resources = new DictionaryObject();
        resources.setItem(NameObject.XOBJECT, images);
        resources.setItem(NameObject.FONT, fonts);
        dictionary.setItem(NameObject.TYPE, NameObject.PAGE);
        // The media box always starts at the origin, as [0 0 width height].
        dictionary.setItem(NameObject.MEDIA_BOX, mediaBox.toArray());
        dictionary.setItem(NameObject.RESOURCES, resources);
    }

    public DictionaryObject getDictionary()
    {
        return dictionary;
    }

    /**
     * Adds an image to the page's resources.
     *
     * @return the name that the content draws it by
     */
    NameObject addImage(ObjectHolder image)
    {
        // Names run Im1, Im2 and so on, counted per page. Each call takes a new name, so the same
        // image added twice is listed twice.
        NameObject name = new NameObject("Im" + (++imageCount));
        images.setItem(name, image.toObject());
        return name;
    }

    void addFont(StandardFont font)
    {
        // Entries are keyed by the font's name, so setting the same font again replaces its entry
        // and adds no second one.
        fonts.setItem(font.getName(), font.toDictionary());
    }

    void setContents(BaseObject contents)
    {
        // A later call replaces the earlier contents.
        dictionary.setItem(NameObject.CONTENTS, contents);
    }
}
