/*
 * Traversal handler for retainedSizeOf: it records the most recently visited object and queues
 * referenced ids that lie outside the measured set and have not been seen yet.
 */
package com.zendeno.core.heapquery;

import java.io.IOException;

class ReferrerCapture extends com.zendeno.core.heap.ObjectHandler {

    final RetainedSizeCalculator owner;
    final com.zendeno.core.heap.HeapObjectRecord captured[];
    final com.zendeno.core.heap.ObjectSet node;
    final com.zendeno.core.util.collections.sets.IdSet visited;
    final com.zendeno.core.util.collections.list.LongList pending;

    ReferrerCapture(RetainedSizeCalculator calculator, com.zendeno.core.heap.HeapObjectRecord lastObject[], com.zendeno.core.heap.ObjectSet objects, com.zendeno.core.util.collections.sets.IdSet visitedIds, com.zendeno.core.util.collections.list.LongList pendingIds)
    {
        owner = calculator;
        captured = lastObject;
        node = objects;
        visited = visitedIds;
        pending = pendingIds;
    }

    @Override
    public boolean visitObject(com.zendeno.core.heap.HeapObjectRecord entry)
        throws IOException 
    {
        // Overwritten on every object, so after a traversal the caller reads the record of the
        // object just visited.
        captured[0] = entry;
        return true;
    }

    @Override
    public boolean visitReference(int targetIndex, int slotIndex, boolean weak)
        throws IOException 
    {
        // Weak references count only when KEEP_WEAK_REFS is set; ids in the measured set are never
        // queued, which keeps the root marking from passing through those objects, and visited.add
        // both tests and marks each id.
        if((RetainedSizeCalculator.KEEP_WEAK_REFS || !weak) && !node.contains(targetIndex) && visited.add(targetIndex))
            pending.add(targetIndex);
        return true;
    }
}
