package com.telbelia.mpos.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Utility class for stream operations.
 */
public class StreamUtils {

    public static final char fileSeparator = File.separatorChar;

    /** The system line separator. */
    public static final String lineSeparator;

    static {
        // println writes the platform line separator, so the buffer ends up holding exactly that
        // sequence.
        final StringWriter buf = new StringWriter(4);
        final PrintWriter out = new PrintWriter(buf);
        out.println();
        lineSeparator = buf.toString();
    }

    /**
     * Default buffer size for use in
     * copy methods.
     */
    private static final int BUFF_SIZE = 4096;

    /**
     * Copy bytes from an <code>InputStream</code> to an
     * <code>OutputStream</code>.
     *
     * @param input the <code>InputStream</code> to read from
     * @param output the <code>OutputStream</code> to write to
     * @return the number of bytes copied, or -1 if it exceeds <code>Integer.MAX_VALUE</code>
     * @throws IOException In case of an I/O problem
     */
    public static int copyStream(final InputStream input, final OutputStream output)
            throws IOException {
        // All bytes are copied even when the count is too large for an int; only the return value
        // reports -1.
        final long count = copyStreamLong(input, output);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }


    /**
     * Closes an {@link OutputStream} quietly.
     *
     * @param os the {@link OutputStream} to be closed
     */
    public static void closeQuietly(final OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (final IOException ignore) {
            }
        }
    }

    public static byte[] readAllBytes(final InputStream inputStream) throws IOException {
        final ByteArrayOutputStream readBuf = new ByteArrayOutputStream();
        // Reads to the end of the stream and leaves it open.
        copyStream(inputStream, readBuf);
        return readBuf.toByteArray();
    }

    public static long copyStreamLong(final InputStream input, final OutputStream output)
            throws IOException {
        final byte[] buffer = new byte[BUFF_SIZE];
        long count = 0;
        int n = 0;
        // Loops until read returns -1. Neither stream is closed here; closing stays with the
        // caller.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
}
