package com.pelveno.core.model.graphics.color;

import com.pelveno.core.objects.BaseObject;

/**
 * A color space of image samples.
 *
 */
public abstract class ColorSpace
{
    /**
     * @return the object that names the color space in an image dictionary
     */
    public abstract BaseObject toObject();
}
