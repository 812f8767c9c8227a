package com.zendeno.core.classdump;

import com.zendeno.core.heap.ObjectRecord;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.util.collections.IdCollection;
import com.zendeno.core.util.collections.sets.IdSet;
import com.zendeno.core.util.factory.IdSetFactory;

/**
 * One row of a reference view: references of one kind from one place (class, field or array
 * slot, thread), with the objects found there, their count and their shallow size.
 */
public class ReferenceEntry {
    private final ReferenceKind kind;
    private final Long classId;
    private final int index;
    private final Long threadId;
    private IdSet ids;
    private int count;
    private long size;

    public ReferenceEntry(ReferenceKind kind, Long classId, int index, Long threadId) {
        this.kind = kind;
        this.classId = classId;
        this.index = index;
        this.threadId = threadId;
    }

    /**
     * Adds an object; a null record only counts.
     */
    public void add(EntryKind entryKind, ObjectRecord record) {
        if (record == null) {
            count++;
        } else if (ids().add(record.getIndex())) {
            count++;
            size += record.getShallowSize();
        }
    }

    /**
     * Adds an object by index.
     */
    public void add(EntryKind entryKind, long index, HeapReader reader) {
        if (ids().add(index)) {
            count++;
        }
    }

    private IdSet ids() {
        if (ids == null) {
            ids = IdSetFactory.create(4);
        }
        return ids;
    }

    /**
     * The objects added since the last release, or null.
     */
    public IdCollection getIds() {
        return ids;
    }

    /**
     * Drops the objects so that a following step can collect new ones; the count starts over.
     */
    public void release() {
        ids = null;
        count = 0;
        size = 0;
    }

    /**
     * Called when collecting is done.
     */
    public void finish() {
        if (ids != null) {
            count = ids.size();
        }
    }

    public ReferenceKind getKind() {
        return kind;
    }

    public Long getClassId() {
        return classId;
    }

    public Long getOwnerId() {
        return classId;
    }

    /**
     * No field name is kept: locators made from entries match by kind, class and index.
     */
    public String getName() {
        return null;
    }

    public int getIndex() {
        return index;
    }

    public Long getThreadId() {
        return threadId;
    }

    public int getCount() {
        return count;
    }

    public long getSize() {
        return size;
    }
}
