/*
 * A reusable cursor over one object record in the snapshot stream. read seeks to the record's
 * offset, decodes its header and remembers where the reference block starts. hasReferences and
 * getReferenceCount later read that block lazily from the same buffer by absolute position. write
 * emits a header in the same field order, so the optional allocation fields must be enabled the
 * same way on both sides. The copy constructor keeps a separate copy of every field, sharing only
 * the buffer, so a record survives this instance's next read.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.classdump.HeapItemDump;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.objectset.buffer.RandomAccessBuffer;

import java.io.IOException;

public class HeapObjectRecord implements ObjectRecord {
    private long objectId;
    private HeapValueType type;
    private long classId;
    private ClassData classInfo;
    private long allocationSpotId;
    private int allocationTime;
    private int shallowSize;
    private int index;
    private long referencesPosition;
    private RandomAccessBuffer input;

    public HeapObjectRecord(HeapObjectRecord other) {
        objectId = other.objectId;
        type = other.type;
        classId = other.classId;
        classInfo = other.classInfo;
        allocationSpotId = other.allocationSpotId;
        allocationTime = other.allocationTime;
        shallowSize = other.shallowSize;
        index = other.index;
        referencesPosition = other.referencesPosition;
        input = other.input;
    }

    public HeapObjectRecord() {}

    public ObjectRecord read(HeapReader snapshot, RandomAccessBuffer input, int index) throws IOException {
        this.input = input;
        // An index of -1 yields null, but only after the buffer field has already been replaced.
        if (index == -1) {
            return null;
        }
        this.index = index;
        input.seek(snapshot.getObjectInfo(index).getOffset());
        objectId = input.readId();
        type = HeapValueType.fromCode(input.readByte());
        // The class id is stored in internal form, and the registry entry for it is cast to
        // ClassData.
        classId = snapshot.toInternalId(input.readId());
        classInfo = (ClassData) snapshot.getClassRegistry().get(classId);
        // Optional fields are read only when the snapshot records them; otherwise they keep
        // whatever this instance held before.
        if (snapshot.hasAllocationSpotIds()) {
            allocationSpotId = input.readId();
        }
        if (snapshot.hasAllocationTimes()) {
            allocationTime = input.readInt();
        }
        shallowSize = input.readInt();
        // The position right after the header is where the reference block starts; both reference
        // methods read from this offset.
        referencesPosition = input.getPosition();
        return this;
    }

    public static void write(HeapItemDump object, CommOutputStream out, HeapReader snapshot, long address) throws IOException {
        // The address is written in 8 or 4 bytes to match the stream's id size; in the 4-byte case
        // the int cast drops the high 32 bits.
        if (snapshot.getStream().getIdSize() == 8) {
            out.writeLong(address);
        } else {
            out.writeInt((int) address);
        }
        out.write(object.getType().getCode());
        out.writeId(snapshot.toExternalId(object.getClassId()));
        if (snapshot.hasAllocationSpotIds()) {
            out.writeId(object.getAllocationSpotId());
        }
        if (snapshot.hasAllocationTimes()) {
            out.writeInt(object.getAllocationTime());
        }
        out.writeInt(object.getShallowSize());
    }

    public HeapValueType getType() {
        return type;
    }

    public ClassData getClassInfo() {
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

    public boolean hasReferences() {
        int count = input.readIntAt(referencesPosition);
        // A positive count means references exist. A negative count marks a terminated list, which
        // is non-empty when its first entry is above -2. For example, count -1 followed by entry
        // 17 gives true, and count -1 followed by entry -2 gives false.
        return count > 0 || count < 0 && input.readIntAt(referencesPosition + 4L) > -2;
    }

    // a negative count means the entries are terminated by -2
    public int getReferenceCount(int max) {
        int count = input.readIntAt(referencesPosition);
        if (count >= 0) {
            return count;
        }
        // A count of exactly -2 means the entries are 8 bytes apart; any other negative count
        // means 4 bytes. At most max entries are checked, and max is returned if no terminator is
        // found. For example, count -1 with entries 5, 9, -2 gives 2.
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

    /** The object id as the dump has it. */
    public long getObjectId() {
        return objectId;
    }

    /**
     * The internal class id, boxed anew on each call.
     */
    public Long getClassId() {
        return Long.valueOf(classId);
    }

    public int getIntIndex() {
        return index;
    }
}
