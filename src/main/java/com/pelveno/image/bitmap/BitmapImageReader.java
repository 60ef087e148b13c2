/*
 * Builds a BitmapImage from an encoded image stream. The whole stream is buffered in memory and
 * decoded once with BitmapFactory only to learn its size and whether it has alpha. The same
 * undecoded bytes are then passed on with the image filter, 8 bits per component and the default
 * color space.
 */
package com.pelveno.image.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelveno.core.io.IOUtils;
import com.pelveno.core.model.Document;
import com.pelveno.core.model.graphics.color.DefaultColorSpace;
import com.pelveno.core.objects.NameObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Creates {@link BitmapImage} objects from image streams.
 *
 */
public final class BitmapImageReader extends ImageBase
{

    private static Bitmap decodeBitmap(InputStream inputStream)
    {
        return BitmapFactory.decodeStream(inputStream);
    }

    /**
     *
     * @param document the document where the image will be created
     * @param inputStream the image stream
     * @return the created image
     * @throws IOException
     */
    public static BitmapImage createImage(Document document, InputStream inputStream) throws IOException
    {
        // Buffering into a byte array lets the same bytes be read twice: once to decode and once
        // to be stored.
        ByteArrayInputStream bais = new ByteArrayInputStream(IOUtils.toByteArray(inputStream));
        Bitmap source = decodeBitmap(bais);
        if (source == null)
        {
            throw new IOException("the stream holds no image that can be decoded");
        }
        // Rewinds to the start, where a ByteArrayInputStream's mark sits by default, because
        // decoding may have consumed the stream.
        bais.reset();
        BitmapImage pdImageXObject = new BitmapImage(document, bais, NameObject.IMAGE_FILTER, source.getWidth(),
                source.getHeight(), 8, DefaultColorSpace.INSTANCE);
        // Runs after the image object is built, so a bitmap that reports alpha still throws.
        if (source.hasAlpha())
        {
            throw new UnsupportedOperationException("alpha channel not implemented");
        }
        return pdImageXObject;
    }
}
