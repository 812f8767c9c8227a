package com.zendeno.core.heapdump;

import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.heapdump.roots.GcRootReference;

import java.io.IOException;

/**
 * One GC root of a heap dump: its kind, the raw object id, for stack roots the thread, and the
 * resolved object (an internal index) once the reader has linked it.
 */
public abstract class HeapReference {
    protected ReferenceKind kind;
    protected long objectId;
    protected long threadId;
    protected long serialNumber;
    protected Object object;

    /**
     * Reads the record, starting at its kind byte.
     */
    public abstract void read(HeapReader reader) throws IOException;

    /**
     * A synthetic INSTANCES root for an object that is already given as an index.
     */
    public static HeapReference forObjectId(long index) {
        // GcRootReference is used here only as a concrete class; nothing is read into it.
        HeapReference reference = new GcRootReference();
        reference.kind = ReferenceKind.INSTANCES;
        reference.objectId = index;
        // Storing the index as the object makes the root already linked, so getIndex returns it
        // with no lookup.
        reference.object = index;
        return reference;
    }

    public ReferenceKind getKind() {
        return kind;
    }

    public long getObjectId() {
        return objectId;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    /**
     * The resolved object as an index, or -1 when it is not linked.
     */
    public int getIndex() {
        // Any Number counts as linked, including the Long set by forObjectId, and intValue keeps
        // only its low 32 bits. Null or any other object gives -1.
        return object instanceof Number ? ((Number) object).intValue() : -1;
    }
}
