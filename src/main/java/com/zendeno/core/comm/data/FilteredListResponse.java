/*
 * Reads a flag-prefixed list of ItemRecord entries after the base fields and keeps only those not
 * marked hidden. It is replayable but not streamed.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.ItemRecord;

import java.io.IOException;
import java.util.ArrayList;

public class FilteredListResponse extends ProfilingData {

    private ArrayList items = new ArrayList();

    public ArrayList getItems() {
        return items;
    }

    @Override
    public void readCustom(CustomDataInput instream, int protocolVersion) throws IOException {
        super.readCustom(instream, protocolVersion);
        while (instream.readBoolean()) {
            ItemRecord entry = new ItemRecord();
            entry.readCustom(instream, protocolVersion);
            // Hidden entries are fully read before they are dropped, so the stream stays aligned
            // for the next flag.
            if (!entry.isHidden()) {
                items.add(entry);
            }
        }
    }

    @Override
    public boolean isStreamed() {
        return false;
    }

    @Override
    public boolean isReplayable() {
        return true;
    }
}
