/*
 * Empty package-private base class that BitmapImageReader extends.
 */
package com.pelveno.image.bitmap;

class ImageBase
{
}
