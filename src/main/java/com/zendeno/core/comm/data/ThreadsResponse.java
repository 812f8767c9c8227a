/*
 * Decodes thread descriptions followed by a record list. ThreadInfoImpl entries are read while the
 * marker byte is 1, then the records come through SamplesResponse.readRecords. shiftStartTimes
 * moves the times of every stored thread by the same offset. Responses are streamed and
 * replayable.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.Record;
import com.zendeno.core.classdump.ThreadInfoImpl;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ThreadsResponse extends ProfilingData {

    private Set threads = new HashSet();
    private Record[] records;

    public Set getThreads() {
        return threads;
    }

    public void readCustom(CustomDataInput in, int version) throws IOException {
        super.readCustom(in, version);
        while (in.readByte() == 1) {
            ThreadInfoImpl tid = new ThreadInfoImpl();
            tid.readCustom(in, version);
            // Entries are kept in a HashSet, so threads that compare equal collapse into one.
            threads.add(tid);
        }
        records = SamplesResponse.readRecords(in, version);
    }

    public Record[] getRecords() {
        return records;
    }

    public boolean isStreamed() {
        return true;
    }

    public boolean isReplayable() {
        return true;
    }

    public void shiftStartTimes(long offset) {
        for (Iterator it = threads.iterator(); it.hasNext(); ) {
            ThreadInfoImpl threadInfo = (ThreadInfoImpl)it.next();
            threadInfo.shiftTimes(offset);
        }
    }
}
