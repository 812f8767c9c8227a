package com.zendeno.core.classdump;

import com.zendeno.core.heap.ObjectRecord;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.util.collections.IdCollection;
import com.zendeno.core.util.collections.sets.IdSet;
import com.zendeno.core.util.factory.IdSetFactory;

/**
 * One row of a reference view: references of one kind from one place (class, field or array
 * slot, thread), with the objects found there.
 */
public class ReferenceEntry {
    private final ReferenceKind kind;
    private final Long classId;
    private final int index;
    private final Long threadId;
    private IdSet ids;

    public ReferenceEntry(ReferenceKind kind, Long classId, int index, Long threadId) {
        this.kind = kind;
        this.classId = classId;
        this.index = index;
        this.threadId = threadId;
    }

    /**
     * Adds an object; a null record adds nothing.
     */
    public void add(EntryKind entryKind, ObjectRecord record) {
        // Callers may pass a lookup that found nothing.
        if (record != null) {
            ids().add(record.getIndex());
        }
    }

    /**
     * Adds an object by index.
     */
    public void add(EntryKind entryKind, long index, HeapReader reader) {
        // Neither entryKind nor reader is consulted; the index is added as given.
        ids().add(index);
    }

    private IdSet ids() {
        if (ids == null) {
            // Created on first add, so an entry that receives no objects holds no set.
            ids = IdSetFactory.create(4);
        }
        return ids;
    }

    /**
     * The objects added since the last release, or null.
     */
    public IdCollection getIds() {
        // Null before the first add and after release, so callers must check.
        return ids;
    }

    /**
     * Drops the objects so that a following step can collect new ones.
     */
    public void release() {
        // The old set is dropped, not cleared, so a collection returned earlier by getIds keeps
        // its contents. The next add starts a fresh set.
        ids = null;
    }

    /**
     * Called when collecting is done.
     */
    public void finish() {
    }

    public ReferenceKind getKind() {
        return kind;
    }

    public Long getOwnerId() {
        return classId;
    }

    /** Entries keep no field name. */
    public String getName() {
        return null;
    }

    public int getIndex() {
        return index;
    }

    public Long getThreadId() {
        return threadId;
    }
}
