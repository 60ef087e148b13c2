package com.pelveno.core.model.common;

import com.pelveno.core.objects.BaseObject;

/**
 * A model object that stands in the document as a PDF object.
 *
 */
public interface ObjectHolder
{
    /**
     * @return the object to write where this one is used
     */
    BaseObject toObject();
}
