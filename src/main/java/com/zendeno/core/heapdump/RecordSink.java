package com.zendeno.core.heapdump;

import com.zendeno.core.classdump.HeapItemDump;

import java.io.IOException;

/**
 * Receives what HeapReader.readRecords finds, in file order.
 */
public interface RecordSink {
    /**
     * A GC-root record.
     */
    void onReference(HeapReference reference) throws IOException;

    /**
     * The file offset of the kind byte of the item record that follows; a re-read seeks there.
     */
    void onOffset(long offset) throws IOException;

    /**
     * One heap item. The item is the reader's reused instance: clone it to keep it.
     */
    void onRecord(HeapItemDump item, boolean reread) throws IOException;
}
