package com.pelveno.core.model.common;

import com.pelveno.core.objects.ArrayObject;
import com.pelveno.core.objects.NumberObject;

/**
 * A rectangle from the origin, in points (1/72 inch).
 *
 */
public final class Rectangle
{
    /** An A4 page, 210 x 297 mm. */
    public static final Rectangle A4 = new Rectangle(210 * 72 / 25.4f, 297 * 72 / 25.4f);

    /**
     * A4 is 595.2756 by 841.8898 points. 210 * 72 is exact int arithmetic done before the float
     * division.
     */
    private final float width;
    private final float height;

    public Rectangle(float width, float height)
    {
        this.width = width;
        this.height = height;
    }

    public float getWidth()
    {
        return width;
    }

    public float getHeight()
    {
        return height;
    }

    /**
     * @return the rectangle as the PDF array [0 0 width height]
     */
    public ArrayObject toArray()
    {
        ArrayObject array = new ArrayObject();
        array.add(new NumberObject(0));
        array.add(new NumberObject(0));
        array.add(new NumberObject(width));
        array.add(new NumberObject(height));
        return array;
    }
}
