package com.zendeno.core.heap.info;

/**
 * Per-object entry of the heap reader: the offset of the object's compact record, its retained
 * size and a mark for graph walks (0 = unmarked). A view on the reader's arrays.
 */
public class ObjectInfo {
    private final long[] offsets;
    private final long[] retainedSizes;
    private final long[] marks;
    private final int index;

    /**
     * The arrays are shared with the reader, not copied, so setMark writes into the reader's
     * marks.
     */
    public ObjectInfo(long[] offsets, long[] retainedSizes, long[] marks, int index) {
        this.offsets = offsets;
        this.retainedSizes = retainedSizes;
        this.marks = marks;
        this.index = index;
    }

    public long getOffset() {
        return offsets[index];
    }

    public long getRetainedSize() {
        return retainedSizes[index];
    }

    /**
     * 0 means unmarked.
     */
    public long getMark() {
        return marks[index];
    }

    public void setMark(long mark) {
        marks[index] = mark;
    }
}
