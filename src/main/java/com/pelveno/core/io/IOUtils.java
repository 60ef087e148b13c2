package com.pelveno.core.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 *
 */
public final class IOUtils
{
    /**
     * Reads the stream to its end.
     *
     * @param input the stream, left open
     * @return all bytes read
     * @throws IOException on a read error
     */
    public static byte[] toByteArray(InputStream input) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Only -1 ends the loop. Each chunk writes just its count of bytes, so a short last read
        // adds no bytes left in the buffer from before.
        while ((read = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
