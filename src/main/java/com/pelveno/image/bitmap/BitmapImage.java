package com.pelveno.image.bitmap;

import com.pelveno.core.model.Document;
import com.pelveno.core.model.FilterState;
import com.pelveno.core.model.common.StreamObject;
import com.pelveno.core.model.graphics.GraphicsObject;
import com.pelveno.core.model.graphics.color.ColorSpace;
import com.pelveno.core.objects.BaseObject;
import com.pelveno.core.objects.NameObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image object for bitmap streams.
 *
 */
public final class BitmapImage extends GraphicsObject implements ImageStreamSource
{
        /**
         * Create a Bitmap image XObject.
         *
         * @param document The document that this image will be added to.
         * @param inputStream a stream with the image bytes
         * @param cosFilter the cos name for the filter
         * @param width the image width
         * @param height the image height
         * @param bitsPerComponent the number of bits per component
         * @param initColorSpace the image color space
         * @throws IOException if there is an error writing to the stream.
         */
        public BitmapImage(Document document, InputStream inputStream, 
        		BaseObject cosFilter, int width, int height, 
        		int bitsPerComponent, ColorSpace initColorSpace)
                throws IOException
        {
            // Wraps the input bytes in a stream object. Every setter below writes into that
            // stream's dictionary.
            super(new StreamObject(document, inputStream, true), NameObject.IMAGE);

            // The filter is stored exactly as passed, including null.
            getDictionary().setItem(NameObject.FILTER, cosFilter);

            filterState = null;
            colorSpace = null;
            // Dictionary entries are written in the order bits per component, width, height, then
            // color space.
            setBitsPerComponent(bitsPerComponent);
            setWidth(width);
            setHeight(height);
            setColorSpace(initColorSpace);

        }

        /**
         * The value is stored unchecked. No range is enforced here.
         */
        public void setBitsPerComponent(int bpc)
        {
            getDictionary().setInt(NameObject.BITS_PER_COMPONENT, bpc);
        }

        public void setColorSpace(ColorSpace colorSpace)
        {
            // A null color space stores null under COLORSPACE without calling toObject().
            getDictionary().setItem(NameObject.COLORSPACE, colorSpace != null ? colorSpace.toObject() : null);
        }

        public void setHeight(int h)
        {
            getDictionary().setInt(NameObject.HEIGHT, h);
        }

        public void setWidth(int w)
        {
            getDictionary().setInt(NameObject.WIDTH, w);
        }
      
    	private FilterState filterState;
    	private ColorSpace colorSpace;
}
