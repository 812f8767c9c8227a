/*
 * Data set response that reads a size-prefixed list of TaggedId items after the inherited fields.
 * It is streamed and replayable.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.TaggedId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ItemListMessage extends DataSetResponse {
    private List items;

    public ItemListMessage() {
    }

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
        // A size of zero or less reads nothing and leaves items unchanged, which is null on a new
        // instance, so callers of getItems must handle null. A size of 3 reads exactly three
        // TaggedId records.
        if (size > 0) {
            items = new ArrayList(size);
            for (int i = 0; i < size; i++) {
                TaggedId item = new TaggedId();
                item.readCustom(in, version);
                items.add(item);
            }
        }
    }

    public List getItems() {
        return items;
    }

}
