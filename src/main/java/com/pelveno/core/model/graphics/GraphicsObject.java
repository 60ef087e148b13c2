package com.pelveno.core.model.graphics;

import com.pelveno.core.model.common.ObjectHolder;
import com.pelveno.core.model.common.StreamObject;
import com.pelveno.core.objects.BaseObject;
import com.pelveno.core.objects.DictionaryObject;
import com.pelveno.core.objects.NameObject;

/**
 * An external object (XObject) that a page draws by name.
 *
 */
public class GraphicsObject implements ObjectHolder
{
    private final StreamObject stream;

    /**
     * @param stream the stream that holds the object
     * @param subtype the kind of XObject, such as /Image
     */
    public GraphicsObject(StreamObject stream, NameObject subtype)
    {
        this.stream = stream;
        // Type and Subtype are set on the stream's own dictionary, so they are written with the
        // stream.
        stream.getDictionary().setItem(NameObject.TYPE, NameObject.XOBJECT);
        stream.getDictionary().setItem(NameObject.SUBTYPE, subtype);
    }

    public DictionaryObject getDictionary()
    {
        return stream.getDictionary();
    }

    /**
     * @return the reference to the object's stream
     */
    @Override
    public BaseObject toObject()
    {
        // Resources point to the one numbered stream, so an object drawn on several pages is
        // written once.
        return stream.getReference();
    }
}
