package com.zendeno.core.heap;

import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.core.heap.io.HeapDumpInput;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapObject;
import com.zendeno.core.model.ObjectType;

import java.io.IOException;

/**
 * One mutable record that read overwrites on each call. The copy constructor keeps a snapshot of
 * the fields, sharing the same input.
 */
public class HeapObjectRecord implements ObjectRecord {
    private ObjectType type;
    private ClassInfo classInfo;
    private long allocationSpotId;
    private int allocationTime;
    private int shallowSize;
    private int index;
    private long referencesPosition;
    private HeapDumpInput input;

    public HeapObjectRecord(HeapObjectRecord other) {
        type = other.type;
        classInfo = other.classInfo;
        allocationSpotId = other.allocationSpotId;
        allocationTime = other.allocationTime;
        shallowSize = other.shallowSize;
        index = other.index;
        referencesPosition = other.referencesPosition;
        input = other.input;
    }

    public HeapObjectRecord() {}

    /**
     * For index -1 the input is still stored, but null is returned and the other fields are left
     * unchanged.
     */
    public ObjectRecord read(HeapSnapshot snapshot, HeapDumpInput input, int index) throws IOException {
        this.input = input;
        if (index == -1) {
            return null;
        }
        this.index = index;
        // position after the object id
        input.seek(snapshot.getObjectIndex().getEntry(index).getOffset() + snapshot.getInput().getIdSize());
        type = ObjectType.fromId(input.readByte());
        classInfo = (ClassInfo) snapshot.getClassRegistry().getClassInfo(snapshot.toInternalId(input.readId()));
        // Optional fields exist only when the snapshot has them. This order must match write.
        if (snapshot.hasAllocationSpotIds()) {
            allocationSpotId = input.readId();
        }
        if (snapshot.hasAllocationTimes()) {
            allocationTime = input.readInt();
        }
        shallowSize = input.readInt();
        // Marks where reference data begins, for hasReferences and getReferenceCount.
        referencesPosition = input.getPosition();
        return this;
    }

    /**
     * Writes the same layout that read parses. The id is 8 bytes or 4 bytes depending on the
     * snapshot's id size.
     */
    static void write(HeapObject object, CommOutputStream out, HeapSnapshot snapshot, long address) throws IOException {
        if (snapshot.getInput().getIdSize() == 8) {
            out.writeLong(address);
        } else {
            out.writeInt((int) address);
        }
        out.write(object.getType().getId());
        out.writeId(snapshot.toExternalId(object.getClassId()));
        if (snapshot.hasAllocationSpotIds()) {
            out.writeId(object.getAllocationSpotId());
        }
        if (snapshot.hasAllocationTimes()) {
            out.writeInt(object.getAllocationTime());
        }
        out.writeInt(object.getShallowSize());
    }

    public ObjectType getType() {
        return type;
    }

    public ClassInfo getClassInfo() {
        return classInfo;
    }

    public long getAllocationSpotId() {
        return allocationSpotId;
    }

    public int getAllocationTime() {
        return allocationTime;
    }

    public int getShallowSize() {
        return shallowSize;
    }

    public long getIndex() {
        return index;
    }

    /**
     * A negative count marks a terminated list. References exist unless the first entry is -2 or
     * less.
     */
    public boolean hasReferences() {
        int count = input.readIntAt(referencesPosition);
        return count > 0 || count < 0 && input.readIntAt(referencesPosition + 4L) > -2;
    }

    // a negative count means the entries are terminated by -2
    public int getReferenceCount(int max) {
        int count = input.readIntAt(referencesPosition);
        if (count >= 0) {
            return count;
        }
        // With count -2 the entries are 8 bytes wide; with other negative counts they are 4 bytes.
        // For example, under -2 a terminator found at position + 4 + 16 gives 2. If no terminator
        // appears within max entries, max is returned.
        for (int i = 0; i < max; i++) {
            if (count == -2) {
                if (input.readIntAt(referencesPosition + 4L + 8 * i) == -2) {
                    return i;
                }
            } else if (input.readIntAt(referencesPosition + 4L + 4 * i) == -2) {
                return i;
            }
        }
        return max;
    }

    public int getIntIndex() {
        return index;
    }
}
