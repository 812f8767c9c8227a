/*
 * Holds one monitor class's usage statistics as read from an agent stream. readCustom fills every
 * field in the fixed layout order, and the getters return the values unchanged. writeCustom throws
 * UnsupportedOperationException, so instances are only read, never written.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;

import java.io.IOException;

/**
 * Monitor usage statistics of one monitor class. Layout: id class id, UTF class name, int count,
 * long blocked time, long waiting time, boolean hidden.
 */
public class ItemRecord implements CustomSerializable {
    private long classId;
    private String name;
    private int count;
    private long blockedTime;
    private long waitingTime;
    private boolean hidden;

    public ItemRecord() {
    }

    public long getClassId() {
        return classId;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public long getBlockedTime() {
        return blockedTime;
    }

    public long getWaitingTime() {
        return waitingTime;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * The reads must follow the documented order, because reordering any of them shifts every
     * later field. The class id is read with readId, the stream's id encoding, rather than as a
     * fixed long.
     */
    public void readCustom(CustomDataInput in, int version) throws IOException {
        classId = in.readId();
        name = in.readUTF();
        count = in.readInt();
        blockedTime = in.readLong();
        waitingTime = in.readLong();
        hidden = in.readBoolean();
    }

    public void writeCustom(CustomDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }
}
