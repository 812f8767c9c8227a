package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.HeapStats;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Instance count and size per class. The instance is reused for every reply, so each read starts afresh.
 */
public class InstanceCountData extends ProfilingData {
    private Set instances = new HashSet();

    public InstanceCountData() {
    }

    public Set getInstances() {
        return instances;
    }

    @Override
    public void readCustom(CustomDataInput in, int version) throws IOException {
        super.readCustom(in, version);
        instances.clear();
        readInstances(in, instances, version);
    }

    protected final void readInstances(CustomDataInput in, Collection target, int version) throws IOException {
        // Records are added while the flag byte is 1; any other byte ends the list.
        while (in.readByte() == 1) {
            HeapStats stats = new HeapStats();
            stats.readCustom(in, version);
            target.add(stats);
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
