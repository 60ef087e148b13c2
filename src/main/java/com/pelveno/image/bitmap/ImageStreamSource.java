/*
 * Marker interface adding nothing to ObjectHolder.
 */
package com.pelveno.image.bitmap;

import com.pelveno.core.model.common.ObjectHolder;

public interface ImageStreamSource extends ObjectHolder
{
}
