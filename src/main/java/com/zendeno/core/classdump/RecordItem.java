/*
 * Holds one traced event read from an agent stream. readCustom fills the thread id, start time,
 * end time and text in layout order, and the getters return them unchanged.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;

import java.io.IOException;

/**
 * One traced event. Layout: id thread id, long start time, long end time, UTF text.
 */
public class RecordItem implements CustomSerializable {
    private long threadId;
    private long startTime;
    private long endTime;
    private String text;

    public RecordItem() {
    }

    public long getThreadId() {
        return threadId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getText() {
        return text;
    }

    public void readCustom(CustomDataInput in, int version) throws IOException {
        // The thread id is read with readId, the stream's id encoding, while both times are
        // eight-byte longs. Reading these fields in another order would misalign the text that
        // follows.
        threadId = in.readId();
        startTime = in.readLong();
        endTime = in.readLong();
        text = in.readUTF();
    }

    public void writeCustom(CustomDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }
}
