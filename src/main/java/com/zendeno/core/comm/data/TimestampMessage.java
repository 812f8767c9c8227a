/*
 * Reads the inherited data set fields and then one long into timestamp. The message is streamed
 * and replayable.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;

import java.io.IOException;

/**
 * A data set response with an additional timestamp.
 */
public class TimestampMessage extends DataSetResponse {
    private long timestamp;

    public TimestampMessage() {
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void readCustom(CustomDataInput in, int version) throws IOException {
        super.readCustom(in, version);
        // This read must follow super.readCustom, which consumes the inherited fields first;
        // reading the long earlier would shift every field after it.
        timestamp = in.readLong();
    }

    @Override
    public boolean isReplayable() {
        return true;
    }

    @Override
    public boolean isStreamed() {
        return true;
    }
}
