/*
 * Message holding a count and a list of IntPair items, both filled by readCustom from the stream
 * after the base ProfilingData fields. It is neither streamed nor replayable.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.IntPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CountedListMessage extends ProfilingData {
    private List items = new ArrayList();
    private int count;

    public CountedListMessage(List items, int count) {
        this.items = items;
        this.count = count;
    }

    public List getItems() {
        return items;
    }

    public int getCount() {
        return count;
    }

    @Override
    public void readCustom(CustomDataInput in, int version) throws IOException {
        super.readCustom(in, version);
        count = in.readInt();
        // Each item is preceded by a marker byte: 1 means another IntPair follows, and any other
        // value ends the list. Items are appended to the list given to the constructor.
        while (in.readByte() == 1) {
            IntPair link = new IntPair();
            link.readCustom(in, version);
            items.add(link);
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
