package com.zendeno.core.classdump;

/**
 * One step of a path between heap objects: the reference key and the object holding it.
 */
public class PathEntry {
    /**
     * Both fields are fixed at construction; nothing checks either for null.
     */
    private final ReferenceKey key;
    private final HeapItemDump holder;

    public PathEntry(ReferenceKey key, HeapItemDump holder) {
        this.key = key;
        this.holder = holder;
    }

    public ReferenceKey getKey() {
        return key;
    }

    public HeapItemDump getHolder() {
        return holder;
    }
}
