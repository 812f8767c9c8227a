package com.zendeno.agent.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Passes bytes on and keeps the CRC-32 of all of them, to be compared with the agent's checksum
 * of a transferred file.
 */
public class ChecksumOutputStream extends FilterOutputStream {

    private final CRC32 crc = new CRC32();

    public ChecksumOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        // The byte goes out first, so a write that throws leaves it out of the checksum.
        out.write(b);
        crc.update(b);
    }

    /**
     * Overridden too, so arrays pass on in one call instead of FilterOutputStream's byte-by-byte
     * loop, each byte counted once.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        crc.update(b, off, len);
    }

    /**
     * The CRC-32 of all bytes written so far.
     */
    public long getChecksum() {
        return crc.getValue();
    }
}
