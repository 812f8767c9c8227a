/*
 * Decodes an allocation hotspot update. The inherited data set is read first, then a long total
 * size, and the hotspots are exposed as Frame objects. Instances report themselves as both
 * streamed and replayable.
 */
package com.zendeno.core.comm.data;

import com.zendeno.api.platform.data.AllocationHotspots;
import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.Frame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AllocationHotspotUpdateCommand extends DataSetResponse implements AllocationHotspots {

    private long totalSize;

    public long getTotalSize() {
        return totalSize;
    }

    public void readCustom(CustomDataInput in, int version) throws IOException {
        super.readCustom(in, version);
        // The total size follows the superclass fields, so super.readCustom must run first or the
        // stream falls out of alignment.
        totalSize = in.readLong();
    }

    public boolean isReplayable() {
        return true;
    }

    public boolean isStreamed() {
        return true;
    }

    public List getAllocationHotspots() {
        final List hotspots = new ArrayList();
        getDataSet().iterator();

        // Copies each data set element into a fresh list; an element that is not a Frame would
        // throw ClassCastException here.
        for (final Iterator it = getDataSet().iterator(); it.hasNext(); ) {
            final Frame hotspot = (Frame)it.next();
            hotspots.add(hotspot);
        }

        return hotspots;
    }

}
