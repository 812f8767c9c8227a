package com.zendeno.agent.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The protocol input over a socket or a byte array. The id size (default 8) and the id offset
 * (default 0) are set after the ID_SIZE negotiation.
 */
public class CommInputStream extends DataInputStream implements CustomDataInput {

    private int idSize = 8;
    private long offset;

    public CommInputStream(InputStream in) {
        super(in);
    }

    public void setIdSize(int idSize) {
        this.idSize = idSize;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    /**
     * Reads the id offset that follows the id size in the ID_SIZE reply: always 8 bytes, since a
     * heap base can exceed 32 bits even with 4-byte ids.
     */
    public long readOffset() throws IOException {
        return readLong();
    }

    public long readId() throws IOException {
        // A 4-byte id is read unsigned: 0xFFFFFFFF becomes 4294967295, not -1.
        long raw = idSize == 4 ? readInt() & 0xFFFFFFFFL : readLong();
        // Raw 0 gets no offset; otherwise e.g. offset 0x800000000 turns raw 16 into 0x800000010.
        return raw == 0 ? 0 : raw + offset;
    }
}
