package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataOutput;

import java.io.IOException;

/**
 * A name filter sent with profiling requests. On the wire: byte 1, UTF pattern, boolean
 * inclusive (a missing filter is a single byte 0).
 */
public class DataFilter {
    private final String pattern;
    private final boolean inclusive;

    public DataFilter(String pattern, boolean inclusive) {
        this.pattern = pattern;
        this.inclusive = inclusive;
    }

    public void write(CustomDataOutput out) throws IOException {
        // Leading byte 1 tells a present filter apart from the single 0 byte written when there is
        // none.
        out.writeByte(1);
        out.writeUTF(pattern);
        out.writeBoolean(inclusive);
    }
}
