/*
 * Wraps an output stream and adds up the bytes written through it until resetCount sets the total
 * back to zero.
 */
package com.zendeno.core.util.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written, for the diagnostics of each request packet.
 */
public class PacketWriter extends FilterOutputStream {

    private long count;

    public PacketWriter(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        // Counted only after the write returns, so a write that throws is not counted.
        count++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Passes the block on in one call instead of FilterOutputStream's byte-by-byte loop; len
        // is added only once that call returns.
        out.write(b, off, len);
        count += len;
    }

    public void resetCount() {
        count = 0;
    }

    public long getCount() {
        return count;
    }
}
