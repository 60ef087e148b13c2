package com.pelveno.core.model;

import com.pelveno.core.model.common.StreamObject;
import com.pelveno.core.model.font.StandardFont;
import com.pelveno.core.objects.NumberObject;
import com.pelveno.core.util.geom.Transform;
import com.pelveno.image.bitmap.ImageStreamSource;
import com.pelveno.util.Charsets;
import com.pelveno.util.HexUtil;
import com.pelveno.util.Matrix3x3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

/**
 * Writes the content of a page: images and lines of text. close() adds the content to the page.
 *
 */
public final class PageContentStream implements Closeable
{
    private final Document document;
    private final Page page;
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();

    public PageContentStream(Document document, Page page)
    {
        this.document = document;
        this.page = page;
    }

    /**
     * Draws the image into the rectangle at x, y (its lower left corner) of the given size.
     */
    public void drawImage(ImageStreamSource image, float x, float y, float width, float height)
            throws IOException
    {
        // An image is drawn into the unit square, so [width 0 0 height x y] scales it to width by
        // height and moves its lower left corner to x, y.
        Transform placement = new Matrix3x3(width, 0, 0, height, x, y).toAffine();
        // q and Q save and restore the graphics state, so this cm does not carry over to later
        // drawing.
        write("q " + NumberObject.format(placement.getScaleX()) + " "
                + NumberObject.format(placement.getShearY()) + " "
                + NumberObject.format(placement.getShearX()) + " "
                + NumberObject.format(placement.getScaleY()) + " "
                + NumberObject.format(placement.getTranslateX()) + " "
                + NumberObject.format(placement.getTranslateY()) + " cm ");
        // The image's resource name, such as /Im1, goes between cm and Do.
        page.addImage(image).writeTo(content);
        write(" Do Q\n");
    }

    public void beginText()
    {
        write("BT\n");
    }

    public void endText()
    {
        write("ET\n");
    }

    /**
     * Sets the fill color, which text is drawn in, from components of 0 to 255.
     */
    public void setNonStrokingColor(int red, int green, int blue)
    {
        // Components are scaled to 0..1: 255 gives "1" and 128 gives "0.502".
        write(NumberObject.format(red / 255.0) + " " + NumberObject.format(green / 255.0) + " "
                + NumberObject.format(blue / 255.0) + " rg\n");
    }

    public void setFont(StandardFont font, float size) throws IOException
    {
        // The font is put in the page's resources every time it is set; the entry is replaced, not
        // repeated.
        page.addFont(font);
        font.getName().writeTo(content);
        write(" " + NumberObject.format(size) + " Tf\n");
    }

    /**
     * Starts the next line at the given offset from the start of the current one.
     */
    public void newLineAtOffset(float tx, float ty)
    {
        write(NumberObject.format(tx) + " " + NumberObject.format(ty) + " Td\n");
    }

    /**
     * Shows the text, written as a hex string of its Latin-1 bytes.
     */
    public void showText(String text) throws IOException
    {
        write("<");
        // A hex string needs no escaping of parentheses or backslashes. Characters outside Latin-1
        // become '?' in getBytes.
        for (byte b : text.getBytes(Charsets.DEFAULT))
        {
            content.write(HexUtil.toHexBytes(b));
        }
        write("> Tj\n");
    }

    @Override
    public void close() throws IOException
    {
        // Making the stream adds it to the document as a new object, so each close adds another
        // stream and points the page at the latest one.
        StreamObject stream = new StreamObject(document, new ByteArrayInputStream(content.toByteArray()), true);
        page.setContents(stream.getReference());
    }

    private void write(String syntax)
    {
        byte[] bytes = syntax.getBytes(Charsets.DEFAULT);
        content.write(bytes, 0, bytes.length);
    }
}
