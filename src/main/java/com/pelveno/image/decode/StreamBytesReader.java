package com.pelveno.image.decode;

import java.io.InputStream;

/**
 * Read bytes from a stream
 *
 */
public interface StreamBytesReader
{
    /**
     * Read all bytes from the stream
     * @param inputStream the stream
     * @return all the bytes
     */
    byte[] readBytes(InputStream inputStream);
}
