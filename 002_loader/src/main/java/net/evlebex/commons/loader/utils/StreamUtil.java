/*
 * Reads an InputStream into a byte array. The one-argument form copies through a 4 KiB buffer
 * until end of stream. The sized form fills an array of exactly that length and fails if the
 * stream ends early. A negative size falls back to the unbounded copy.
 */
package net.evlebex.commons.loader.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {
    
    public static byte[] toByteArray(final InputStream is) throws IOException {
        try (final ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            copy(is, os, new byte[1024 * 4]);
            return os.toByteArray();
        }
    }
    
    public static byte[] toByteArray(final InputStream is, final long size) throws IOException {
        if (size < 0) {
            return toByteArray(is);
        }
        // The array length and the read lengths below are cast to int, so a larger size is
        // rejected first.
        if (size > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(String.format("Size cannot be greater than Integer max value: %d", size));
        }
        if (size == 0) {
            return new byte[0];
        }
        final byte[] bytes = new byte[(int) size];
        int offset = 0;
        int read;
        // A read may return fewer bytes than asked, so offset advances until size bytes arrive or
        // the stream ends, for example size 10 read as 6 then 4.
        while (offset < size && (read = is.read(bytes, offset, (int) (size - offset))) != -1) {
            offset += read;
        }
        if (offset != size) {
            throw new IOException(String.format("Unexpected read size. current: %d, expected: %d", offset, size));
        }
        return bytes;
    }
    
    private static long copy(final InputStream is, final OutputStream os, final byte[] buffer) throws IOException { 
        long bytes = 0;
        int n;
        while ((n = is.read(buffer)) != -1) { 
            os.write(buffer, 0, n); 
            bytes += n;
        }
        return bytes;
    }
    
    private StreamUtil() {
        
    }

}
