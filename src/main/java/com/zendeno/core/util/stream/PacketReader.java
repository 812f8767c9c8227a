/*
 * Wraps an input stream and adds up the bytes that each read and skip actually deliver, until
 * resetCount sets the total back to zero.
 */
package com.zendeno.core.util.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read, for the diagnostics of each response packet.
 */
public class PacketReader extends FilterInputStream {

    private long count;

    public PacketReader(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // The -1 of end of stream is not a byte, so it is not counted.
        if (b >= 0) {
            count++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // FilterInputStream's read(byte[]) calls this method, so whole-array reads are counted
        // here too; a result of 0 or -1 adds nothing.
        int n = in.read(b, off, len);
        if (n > 0) {
            count += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = in.skip(n);
        // Adds what the stream reports skipped, which may be fewer than n.
        count += skipped;
        return skipped;
    }

    public void resetCount() {
        count = 0;
    }

    public long getCount() {
        return count;
    }
}
