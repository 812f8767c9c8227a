package com.zendeno.agent.util;

/**
 * The encoding state of a protocol stream: the id size and the id offset negotiated with the
 * agent.
 */
public final class StreamContext {

    /**
     * Immutable, so a context taken from one stream can be handed to another unchanged.
     */
    private final int idSize;
    private final long offset;

    public StreamContext(int idSize, long offset) {
        this.idSize = idSize;
        this.offset = offset;
    }

    public int getIdSize() {
        return idSize;
    }

    public long getOffset() {
        return offset;
    }
}
