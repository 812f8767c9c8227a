package com.zendeno.core.classdump;

/**
 * One step of a path between heap objects: the reference key and the object holding it.
 */
public class PathEntry {
    private final HotspotKey key;
    private final HeapItemDump holder;

    public PathEntry(HotspotKey key, HeapItemDump holder) {
        this.key = key;
        this.holder = holder;
    }

    public HotspotKey getKey() {
        return key;
    }

    public HeapItemDump getHolder() {
        return holder;
    }
}
