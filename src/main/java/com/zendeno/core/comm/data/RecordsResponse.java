/*
 * Decodes an int-prefixed array of RecordItems, each one created through a static RecordFactory
 * and then read. An int-prefixed array of int record ids follows. Responses are streamed and
 * replayable.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.RecordItem;

import java.io.IOException;

public class RecordsResponse extends ProfilingData {

    private RecordItem[] recordItems;
    private int[] recordIds;

    /**
     * Static and shared: a factory set through setRecordFactory applies to every later read in
     * every instance.
     */
    private static RecordFactory recordFactory = new DefaultRecordFactory();

    public static void setRecordFactory(RecordFactory factory) {
        recordFactory = factory;
    }

    public static RecordFactory getRecordFactory() {
        return recordFactory;
    }

    public RecordItem[] getRecordItems() {
        return recordItems;
    }

    public int[] getRecordIds() {
        return recordIds;
    }

    @Override
    public void readCustom(CustomDataInput in, int version) throws IOException {
        super.readCustom(in, version);
        int items = in.readInt();
        // The array length comes straight from the stream, so a negative count makes array
        // creation throw NegativeArraySizeException.
        recordItems = new RecordItem[items];
        for (int i = 0; i < recordItems.length; i++) {
            recordItems[i] = recordFactory.create();
            recordItems[i].readCustom(in, version);
        }
        items = in.readInt();
        recordIds = new int[items];
        for (int i = 0; i < recordIds.length; i++) {
            recordIds[i] = in.readInt();
        }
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
