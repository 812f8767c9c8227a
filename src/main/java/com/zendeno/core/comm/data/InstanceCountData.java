/*
 * Holds a set of HeapStats records that readCustom reads after the base ProfilingData fields. The
 * message is neither streamed nor replayable.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.HeapStats;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class InstanceCountData extends ProfilingData {
    private Set records = new HashSet();

    public InstanceCountData() {
    }

    public Set getInstances() {
        return records;
    }

    @Override
    public void readCustom(CustomDataInput in, int version) throws IOException {
        super.readCustom(in, version);
        readInstances(in, records, version);
    }

    /**
     * Clears the given set first, then reads HeapStats entries while the marker byte is 1. Because
     * the set is a HashSet, it keeps only one of any entries that compare equal.
     */
    protected void readInstances(CustomDataInput in, Set records, int version) throws IOException {
        records.clear();
        while (in.readByte() == 1) {
            HeapStats stats = new HeapStats();
            stats.readCustom(in, version);
            records.add(stats);
        }
    }

    @Override
    public boolean isStreamed() {
        return false;
    }

    @Override
    public boolean isReplayable() {
        return false;
    }

}
