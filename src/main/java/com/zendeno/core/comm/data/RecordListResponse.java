/*
 * Reads a boolean-terminated list of MonitorRecord entries after the base fields. It is persistent
 * but neither streamed nor replayable, and MonitorSnapshot reuses readRecords for its second
 * batch.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.MonitorRecord;
import com.zendeno.core.util.collections.list.DefaultLongQueue;
import com.zendeno.core.util.collections.IdCollection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordListResponse extends ProfilingData {

    protected ArrayList records;
    /**
     * The resolver and cache live as long as the response, so every readRecords call on it shares
     * them.
     */
    private IdCollection resolver = new DefaultLongQueue();
    private Map cache = new HashMap();
    private static int maxEntries = Integer.getInteger("zendeno.maxMonitorEntries", 500000);

    public ArrayList getRecords() {
        return records;
    }

    @Override
    public void readCustom(CustomDataInput instream, int protocolVersion) throws IOException {
        super.readCustom(instream, protocolVersion);
        records = new ArrayList();
        readRecords(instream, records);
    }

    protected final void readRecords(CustomDataInput instream, List records) throws IOException {
        while (instream.readBoolean()) {
            MonitorRecord record = new MonitorRecord();
            record.read(instream, resolver, cache);
            // Records beyond maxEntries are still read, which keeps the stream aligned, but they
            // are dropped. The limit counts what the target list already holds, and it defaults to
            // 500000 from a system property.
            if (records.size() < maxEntries) {
                records.add(record);
            }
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

    @Override
    public boolean isPersistent() {
        return true;
    }

}
