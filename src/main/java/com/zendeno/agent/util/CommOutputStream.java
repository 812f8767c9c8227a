package com.zendeno.agent.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The protocol output over a socket or a byte array. It writes straight through (no buffer of
 * its own). The id size (default 8) and the id offset (default 0) are set after negotiation.
 */
public class CommOutputStream extends DataOutputStream implements CustomDataOutput {

    private int idSize = 8;
    private long offset;

    public CommOutputStream(OutputStream out) {
        super(out);
    }

    public void setIdSize(int idSize) {
        this.idSize = idSize;
    }

    public int getIdSize() {
        return idSize;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    /**
     * A snapshot: later setIdSize or setOffset calls do not change a context already taken.
     */
    public StreamContext getContext() {
        return new StreamContext(idSize, offset);
    }

    /**
     * Lets a nested buffer stream encode ids exactly as its parent does.
     */
    public void setContext(StreamContext context) {
        this.idSize = context.getIdSize();
        this.offset = context.getOffset();
    }

    public void writeId(long id) throws IOException {
        // With 4-byte ids only the low 32 bits of raw are written, so id minus offset has to fit
        // 32 bits for readId to give it back.
        long raw = id == 0 ? 0 : id - offset;
        if (idSize == 4) {
            writeInt((int) raw);
        } else {
            writeLong(raw);
        }
    }

    /**
     * Writes a long in the form readCompactLong reads (unsigned LEB128).
     */
    public void writeCompactLong(long value) throws IOException {
        // Loops while bits above the low seven remain; the unsigned shift makes a negative value
        // end after ten bytes. E.g. 300 is written as 0xAC 0x02.
        while ((value & ~0x7FL) != 0) {
            write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        write((int) value);
    }
}
