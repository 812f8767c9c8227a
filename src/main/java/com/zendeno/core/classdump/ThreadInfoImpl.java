/*
 * Describes one profiled thread: its id, names, start, end and CPU times, a parent thread id, and
 * samples kept as parallel arrays of state flags and millisecond times. Instances come from
 * readCustom on the agent stream, from the constructors, or from a short id-and-name header via
 * readHeader and writeHeader. Start and end are stored in ticks and exposed both raw and divided
 * by TICKS_PER_MS. shiftTimes moves them back toward zero, and equality and hashing use the thread
 * id alone.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.api.platform.structures.ThreadInfo;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ThreadInfoImpl implements CustomSerializable, ThreadInfo, Labeled {
    private Long threadId;
    private String threadName;
    private String groupName;
    private String parentName;
    private String displayName;
    private long creationTime;
    private long startTime;
    private long endTime;
    private long cpuTime;
    private byte[] stateFlags;
    private int[] sampleTimes;
    private Long parentId;
    /**
     * TaggedId entries appended by readCustom; a second readCustom adds to this list rather than
     * replacing it.
     */
    private List entries = new ArrayList();

    public ThreadInfoImpl() {
    }

    public Long getId() {
        return threadId;
    }

    public int getStartMs() {
        // Whole milliseconds from ticks, e.g. 25000 ticks gives 2.
        return (int) (startTime / TICKS_PER_MS);
    }

    public int getEndMs() {
        return (int) (endTime / TICKS_PER_MS);
    }

    public int getElapsedMs() {
        // The difference is taken in ticks before dividing, so 9000 to 21000 ticks gives 1 ms.
        return (int) ((endTime - startTime) / TICKS_PER_MS);
    }

    public ThreadInfoImpl(Long threadId, String threadName) {
        this(threadId, threadName, "", "", 0L, 0L, 0L, new byte[0], new int[0], 0L);
    }

    public ThreadInfoImpl(String threadName, String groupName) {
        // All instances built this way share id 0, so equals treats them as the same thread.
        this(Long.valueOf(0L), threadName, groupName, "", 0L, 0L, 0L, new byte[0], new int[0], 0L);
    }

    private ThreadInfoImpl(Long threadId, String threadName, String groupName, String parentName, long startTime, long endTime, long cpuTime, byte[] stateFlags, int[] sampleTimes, long parentId) {
        super();
        this.threadId = threadId;
        this.threadName = threadName;
        this.groupName = groupName;
        this.parentName = parentName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.stateFlags = stateFlags;
        this.sampleTimes = sampleTimes;
        this.cpuTime = cpuTime;
        this.parentId = parentId;
    }

    public Long getThreadId() {
        return this.threadId;
    }

    public String getThreadName() {
        return this.threadName;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public String getParentName() {
        return this.parentName;
    }

    public long getThreadStartTime() {
        return this.startTime;
    }

    public long getThreadEndTime() {
        return this.endTime;
    }

    public long getThreadCPUTime() {
        return this.cpuTime;
    }

    public byte[] getStateFlags() {
        return this.stateFlags;
    }

    public int[] getSampleTimes() {
        return this.sampleTimes;
    }

    public String getName() {
        return this.threadName;
    }

    public Long getParentId() {
        return this.parentId;
    }

    public long getCreationTime() {
        return this.creationTime;
    }

    public void shiftTimes(long timeDelta) {
        // Both times are clamped at zero, e.g. a start of 5000 shifted by 8000 becomes 0 rather
        // than -3000.
        this.startTime -= timeDelta;

        if (this.startTime < 0L) {
            this.startTime = 0L;
        }

        this.endTime -= timeDelta;

        if (this.endTime < 0L) {
            this.endTime = 0L;
        }
    }

    public List getEntries() {
        return this.entries;
    }

    public boolean equals(Object o) {
        return (o != null) && (o instanceof ThreadInfoImpl) ? ((ThreadInfoImpl) o).getThreadId().equals(this.threadId) : false;
    }

    public int hashCode() {
        return this.threadId.hashCode();
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void writeCustom(CustomDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void readCustom(CustomDataInput in, int version) throws IOException {
        this.threadId = in.readId();
        this.threadName = in.readUTF();
        this.groupName = in.readUTF();
        this.parentName = in.readUTF();

        // Creation time is present only from stream version 36; older streams leave it 0.
        if (version >= 36) {
            this.creationTime = in.readLong();
        } else {
            this.creationTime = 0L;
        }

        this.startTime = in.readLong();
        this.endTime = in.readLong();
        this.cpuTime = in.readLong();

        int sampleCount = in.readInt();

        // Rejects a negative count before any array is sized from it.
        if (sampleCount < 0) {
            throw new IOException("invalid sample count: " + sampleCount);
        }

        // Arrays start at no more than 1024 slots and double as samples are read, capped at the
        // count, so memory grows with data actually read: 3000 samples grow them from 1024 to
        // 2048, then to 3000.
        int capacity = Math.min(sampleCount, 1024);
        byte[] flags = new byte[capacity];
        int[] times = new int[capacity];

        for (int i = 0; i < sampleCount; i++) {
            if (i == flags.length) {
                int newCapacity = (int) Math.min((long) sampleCount, flags.length * 2L);
                flags = Arrays.copyOf(flags, newCapacity);
                times = Arrays.copyOf(times, newCapacity);
            }
            flags[i] = in.readByte();
            // Each sample is a flag byte followed by a tick time stored as milliseconds.
            times[i] = ((int) (in.readLong() / TICKS_PER_MS));
        }

        this.stateFlags = flags;
        this.sampleTimes = times;

        this.parentId = in.readId();
        int entryCount = in.readInt();

        for (int j = 0; j < entryCount; j++) {
            TaggedId entry = new TaggedId();
            entry.readCustom(in, version);
            this.entries.add(entry);
        }
    }

    public String toString() {
        // The combined name is cached on first use; with no group the bare thread name is returned
        // and nothing is cached.
        if (this.displayName == null) {
            if (this.groupName == null) {
                return this.threadName;
            }

            this.displayName = (this.threadName + " [" + this.groupName + "]");
        }

        return this.displayName;
    }

    public ThreadInfoImpl readHeader(DataInput in) throws IOException {
        // Reads id and name in the order writeHeader writes them, and returns this so the call can
        // be chained.
        this.threadId = Long.valueOf(in.readLong());
        this.threadName = in.readUTF();
        return this;
    }

    public void writeHeader(DataOutputStream out) throws IOException {
        out.writeLong(this.threadId.longValue());
        out.writeUTF(this.threadName);
    }
}
