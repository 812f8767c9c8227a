package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.intern.Interner;
import com.zendeno.core.util.collections.IdCollection;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

/**
 * One blocked or waiting period of a thread on a monitor. An end time of Long.MAX_VALUE means the
 * period is still open. Records derived by withOwner name the thread that held the monitor; such
 * a record is provisional (obsolete) while the blocked period is still open.
 * <p>
 * Agent layout (read): long start, long end, boolean blocking, long monitor id, long thread id,
 * long owner thread id, long monitor class id, boolean hasName [UTF class name]. The class name is
 * sent with the first record of a class; later records of the class take it from the cache, and
 * the resolver lists the class ids in the order they were named. Stored layout
 * (readFrom/writeTo): the same fields with the class name always present.
 */
public class MonitorRecord {
    private long startTime;
    private long endTime;
    private boolean blocking;
    private long monitorId;
    private long threadId;
    private long ownerThreadId;
    private long classId;
    private String className;
    private int marker;
    private boolean obsolete;

    public MonitorRecord() {
    }

    /**
     * Each class name arrives once, so the resolver gets each class id once, in naming order. A
     * class never named gets whatever the cache holds, null if nothing.
     */
    public void read(CustomDataInput in, IdCollection resolver, Map cache) throws IOException {
        readFields(in);
        if (in.readBoolean()) {
            className = in.readUTF();
            // Cached before later records of this class arrive without a name.
            cache.put(classId, className);
            resolver.add(classId);
        } else {
            className = (String) cache.get(classId);
        }
    }

    /**
     * Stored records always carry a name. The first name per class id wins, and only that first
     * sighting adds to the resolver. version is not consulted.
     */
    public void readFrom(DataInput in, Interner interner, IdCollection resolver, Map cache, int version) throws IOException {
        readFields(in);
        String name = in.readUTF();
        // A name already cached overrides the one just read.
        className = (String) cache.get(classId);
        if (className == null) {
            // With an interner, records of one class share a single name instance.
            className = interner != null ? interner.intern(name) : name;
            cache.put(classId, className);
            resolver.add(classId);
        }
    }

    /**
     * Shared by both read paths. These are fixed-width longs, not ids, and their order must match
     * the first seven writes of writeTo.
     */
    private void readFields(DataInput in) throws IOException {
        startTime = in.readLong();
        endTime = in.readLong();
        blocking = in.readBoolean();
        monitorId = in.readLong();
        threadId = in.readLong();
        ownerThreadId = in.readLong();
        classId = in.readLong();
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeLong(startTime);
        out.writeLong(endTime);
        out.writeBoolean(blocking);
        out.writeLong(monitorId);
        out.writeLong(threadId);
        out.writeLong(ownerThreadId);
        out.writeLong(classId);
        // A missing name is written as an empty string, so the stored layout always contains one.
        out.writeUTF(className == null ? "" : className);
    }

    /**
     * A copy of this record that starts when the owner's period ended and names the owner's
     * thread as the holder of the monitor.
     */
    public MonitorRecord withOwner(MonitorRecord owner) {
        MonitorRecord record = new MonitorRecord();
        // Owner end 500 and own end 900 give a derived period of 500 to 900.
        record.startTime = owner.endTime;
        record.endTime = endTime;
        record.blocking = blocking;
        record.monitorId = monitorId;
        record.threadId = threadId;
        // The owner record's own thread id, not its ownerThreadId.
        record.ownerThreadId = owner.threadId;
        record.classId = classId;
        record.className = className;
        // An open end marks the derived record provisional. marker is not copied and stays 0.
        record.obsolete = endTime == Long.MAX_VALUE;
        return record;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getMarker() {
        return marker;
    }

    public void setMarker(int marker) {
        this.marker = marker;
    }

    public boolean isObsolete() {
        return obsolete;
    }

    public boolean isBlocking() {
        return blocking;
    }

    /**
     * Boxes the primitive id to Long.
     */
    public Long getMonitorId() {
        return monitorId;
    }

    public long getThreadId() {
        return threadId;
    }

    public long getOwnerThreadId() {
        return ownerThreadId;
    }

    public String getClassName() {
        return className;
    }
}
