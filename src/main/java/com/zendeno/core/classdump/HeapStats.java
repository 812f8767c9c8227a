/*
 * Per-class heap totals: one record holds a value type, a class id, an instance count and a byte
 * size. Records are built up with addInstance and addStats, combined into new copies with sum, and
 * merged set against set with mergeSets. They travel in two formats: a fixed 28-byte DataOutput
 * record that maps class ids between internal and external form through HeapReader, and the custom
 * format that adds count and size after the fields written by the superclass.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.heapdump.HeapReader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HeapStats extends HeapItemClass implements HeapValue, Cloneable {
    private long instanceCount;
    private long size;

    public static Set mergeSets(Set stats1, Set stats2) {
        // If either set is null the merge gives null instead of one set's contents.
        if(stats1 == null || stats2 == null) return null;
        HashMap map = new HashMap(stats1.size() + 1);
        boolean cme;
        Set result;
        // retried until both sets could be iterated without concurrent modification
        do {
            cme = false;
            // a retry starts from an empty map, so nothing summed in the failed pass is added twice
            map.clear();
            try {
                Iterator iter = stats1.iterator();
                HeapStats hs;
                HeapStats existing;
                while(iter.hasNext()) {
                    hs = (HeapStats) iter.next();
                    // Each record is stored as its own key so that the matching record from the
                    // second set can be found through map lookup.
                    map.put(hs, hs);
                }

                iter = stats2.iterator();
                while(iter.hasNext()) {
                    hs = (HeapStats) iter.next();
                    existing = (HeapStats) map.get(hs);
                    // sum builds a new record, so neither input set's objects are changed; for
                    // example counts 2 and 3 with sizes 32 and 48 give count 5 and size 80.
                    if(existing != null) hs = hs.sum(existing);
                    map.put(hs, hs);
                }
            } catch(ConcurrentModificationException ex) {
                cme = true;
            }

            // A result is built on a failed pass too, but the loop runs again and replaces it.
            result = new HashSet(map.values());
        } while(cme);

        return result;
    }

    public HeapStats() {
    }

    public HeapStats(DataInput in, HeapReader heapFile) throws IOException {
        // Field order mirrors writeTo: int type code, long class id turned into the internal form,
        // long count, long size.
        type = HeapValueType.fromCode(in.readInt());
        classId = heapFile.toInternalId(in.readLong());
        instanceCount = in.readLong();
        size = in.readLong();
    }

    /**
     * Skips one record as laid out by writeTo: 4 bytes of type code plus three 8-byte longs makes
     * 28.
     */
    public static void skipHeader(DataInput in) throws IOException {
        // type, class id, count and size
        in.skipBytes(28);
    }

    public HeapStats(HeapValueType t, Long classId) {
        super(t, classId);
    }

    public HeapStats(HeapValueType type, Long classId, long instanceCount, long size) {
        super(type, classId);
        this.instanceCount = instanceCount;
        this.size = size;
    }

    public long getInstanceCount() {
        return instanceCount;
    }

    public long getSize() {
        return size;
    }

    public void setInstanceCount(int instanceCount) {
        this.instanceCount = instanceCount;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void addInstance(int byteSize) {
        // Records one more instance and adds its size in bytes to the running total.
        instanceCount++;
        size += byteSize;
    }

    public HeapStats sum(HeapStats h2) {
        // Works on a shallow copy, so this record and h2 stay unchanged.
        HeapStats result = copy();
        result.instanceCount += h2.instanceCount;
        result.size += h2.size;

        return result;
    }

    public void addStats(HeapStats hs) {
        // Unlike sum, this adds into this record itself.
        instanceCount += hs.instanceCount;
        size += hs.size;
    }

    @Override
    public void writeCustom(CustomDataOutput custom, int majorVersion) throws IOException {
        // The superclass fields come first and count and size follow; readCustom must read them
        // back in the same order.
        super.writeCustom(custom, majorVersion);
        custom.writeLong(instanceCount);
        custom.writeLong(size);
    }

    @Override
    public void readCustom(CustomDataInput custom, int majorVersion) throws IOException {
        super.readCustom(custom, majorVersion);
        instanceCount = custom.readLong();
        size = custom.readLong();
    }

    public final HeapStats copy() {
        try {
            // A shallow copy; on CloneNotSupportedException the stack trace is printed and null is
            // returned.
            return (HeapStats) super.clone();
        } catch(CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void writeTo(DataOutput out, HeapReader heapFile) throws IOException {
        out.writeInt(type.getCode());
        // The class id is written in its external form so the record can be read back through a
        // HeapReader.
        out.writeLong(heapFile.toExternalId(classId));
        out.writeLong(instanceCount);
        out.writeLong(size);
    }

    public void toMap(Map map) {
        // The name is resolved without a class index, and count and size are stored as decimal
        // strings.
        map.put("name", resolveName(null));
        map.put("count", String.valueOf(instanceCount));
        map.put("sizeBytes", String.valueOf(size));
    }

    public void computeSize(int sizeOfObjectsOfThisClass) {
        // Replaces the total rather than adding to it: 10 instances of a 24-byte class give 240.
        size = instanceCount * sizeOfObjectsOfThisClass;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
