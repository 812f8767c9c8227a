/*
 * Decodes an int-prefixed list of TaggedId hotspot entries that follows the inherited data set
 * fields. Responses are streamed and replayable.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.TaggedId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HotspotListResponse extends DataSetResponse {

    private List items;

    @Override
    public boolean isStreamed() {
        return true;
    }

    @Override
    public boolean isReplayable() {
        return true;
    }

    @Override
    public void readCustom(CustomDataInput in, int version) throws IOException {
        super.readCustom(in, version);
        int size = in.readInt();
        // A count of zero or less creates no list, so getItems then returns null rather than an
        // empty list.
        if (size > 0) {
            items = new ArrayList(size);
            for (int i = 0; i < size; i++) {
                TaggedId id = new TaggedId();
                id.readCustom(in, version);
                items.add(id);
            }
        }
    }

    public List getItems() {
        return items;
    }
}
