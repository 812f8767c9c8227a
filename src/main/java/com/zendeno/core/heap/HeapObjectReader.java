/*
 * Reads one heap item from the snapshot stream: a one-byte type code picks one of three dump
 * objects given to the constructor, and that object is then loaded in place from the stream. The
 * same three objects are reused on every call. The object returned by readObject is therefore
 * overwritten by the next call on this reader, so callers must use or copy it first.
 */
package com.zendeno.core.heap;

import com.zendeno.core.collection.ids.cache.ObjectCache;
import com.zendeno.core.classdump.ArrayDump;
import com.zendeno.core.classdump.ClassDump;
import com.zendeno.core.classdump.HeapItemDump;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.classdump.InstanceDump;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.objectset.buffer.RandomAccessBuffer;

import java.io.IOException;

public abstract class HeapObjectReader {
    private ClassDump classObject;
    private InstanceDump classInstance;
    private ArrayDump genericObject;

    protected HeapObjectReader(ClassDump classObject, InstanceDump classInstance, ArrayDump genericObject) {
        this.classObject = classObject;
        this.classInstance = classInstance;
        this.genericObject = genericObject;
    }

    // reuses one object instance per type
    public HeapItemDump readObject(HeapReader snapshot, ObjectCache cache, ObjectVisitor visitor, boolean complete) throws IOException {
        HeapValueType type = readType(snapshot.getStream());
        HeapItemDump object;
        switch (type) {
            case CONCRETE_CLASS:
                object = this.classObject;
                break;
            case INSTANCE_OF_CLASS:
                object = classInstance;
                break;
            // Every type code other than the two class kinds comes here, and the array dump is
            // told which type it now holds.
            default:
                object = genericObject;
                genericObject.setType(type);
                break;
        }
        object.setCache(cache);
        object.setHeap(snapshot.getStream());
        object.describeClass(snapshot.getClassRegistry());
        // A visitor that rejects this type is replaced by null, so load reads the object without
        // any callbacks.
        if (visitor != null && !visitor.accepts(type)) {
            visitor = null;
        }
        object.load(snapshot, visitor, complete);
        return object;
    }

    protected HeapValueType readType(RandomAccessBuffer input) throws IOException {
        return HeapValueType.fromCode(readTypeId(input));
    }

    protected short readTypeId(RandomAccessBuffer input) throws IOException {
        // The code is one unsigned byte widened to short, so it ranges from 0 to 255; subclasses
        // can override this to read the code differently.
        return (short) input.readUnsignedByte();
    }
}
