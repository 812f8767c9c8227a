/*
 * Reads a single long after the base fields and exposes it through getValue. It is marked neither
 * replayable nor streamed.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;

import java.io.IOException;

public class LongResponse extends ProfilingData {

    /**
     * Stays 0 until readCustom has run.
     */
    private long value;

    public long getValue() {
        return value;
    }


    @Override
    public void readCustom(CustomDataInput instream, int protocolVersion) throws IOException {
        super.readCustom(instream, protocolVersion);
        value = instream.readLong();
    }


    @Override
    public boolean isReplayable() {
        return false;
    }


    @Override
    public boolean isStreamed() {
        return false;
    }
}
