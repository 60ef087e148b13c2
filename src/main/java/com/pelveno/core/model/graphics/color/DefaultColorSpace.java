package com.pelveno.core.model.graphics.color;

import com.pelveno.core.objects.BaseObject;
import com.pelveno.core.objects.NameObject;

/**
 * The device RGB color space: three components, red, green and blue.
 *
 */
public final class DefaultColorSpace extends ColorSpace
{
    /**
     * Only this instance exists. It is written as the name /DeviceRGB, not as a reference.
     */
    public static final DefaultColorSpace INSTANCE = new DefaultColorSpace();

    private DefaultColorSpace()
    {
    }

    @Override
    public BaseObject toObject()
    {
        return NameObject.DEVICE_RGB;
    }
}
