package com.zendeno.core.util.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies bytes between streams.
 */
public final class StreamUtil {

    private static final int BUFFER_SIZE = 32 * 1024;

    private StreamUtil() {
    }

    /**
     * Copies until the input ends and returns the number of bytes copied.
     */
    public static long copy(InputStream in, DataOutput out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int n;
        // Stops only at -1. A read of 0 bytes just loops again.
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    /**
     * Copies exactly count bytes; an earlier end of the input throws EOFException.
     */
    public static void copy(DataInput in, DataOutput out, long count) throws IOException {
        // The buffer is no larger than needed. Count 100 allocates 100 bytes, and a count of 0 or
        // less allocates none and reads nothing.
        byte[] buffer = new byte[(int) Math.min(BUFFER_SIZE, Math.max(count, 0))];
        while (count > 0) {
            int n = (int) Math.min(buffer.length, count);
            // An early end throws EOFException after the earlier chunks have already been written
            // to out.
            in.readFully(buffer, 0, n);
            out.write(buffer, 0, n);
            count -= n;
        }
    }
}
