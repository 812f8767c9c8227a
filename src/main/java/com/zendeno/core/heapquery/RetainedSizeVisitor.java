/*
 * Traversal handler for sumRetainedSizeFiltered that adds each visited object's shallow size to a
 * shared total and queues strongly referenced ids not yet visited.
 */
package com.zendeno.core.heapquery;

import java.io.IOException;

class RetainedSizeVisitor extends com.zendeno.core.heap.ObjectHandler {

    final RetainedSizeCalculator owner;
    final long sizeAccumulator[];
    final com.zendeno.core.util.collections.sets.IdSet visited;
    final com.zendeno.core.util.collections.list.LongList pending;

    RetainedSizeVisitor(RetainedSizeCalculator calculator, long sizes[], com.zendeno.core.util.collections.sets.IdSet visitedIds, com.zendeno.core.util.collections.list.LongList pendingIds)
    {
        owner = calculator;
        sizeAccumulator = sizes;
        visited = visitedIds;
        pending = pendingIds;
    }

    @Override
    public boolean visitObject(com.zendeno.core.heap.HeapObjectRecord entry)
        throws IOException 
    {
        sizeAccumulator[0] += entry.getShallowSize();
        return true;
    }

    @Override
    public boolean visitReference(int targetIndex, int slotIndex, boolean weak)
        throws IOException 
    {
        // Weak references are never followed here, whatever KEEP_WEAK_REFS says, and id -1 is
        // skipped; visited.add both tests and marks, so each id is queued once.
        if(targetIndex != -1 && !weak && visited.add(targetIndex))
            pending.add(targetIndex);
        return true;
    }
}
