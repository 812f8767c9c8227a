/*
 * Marking handler for computeRetainedSet: for each traversed object it marks and queues unmarked
 * referenced objects and the object's class object, reports progress, adds the object to the
 * retained set when the reader says so, and updates the reader's retained state. Marks live in the
 * reader's ObjectInfo, shared with computeRetainedSet's final scan.
 */
package com.zendeno.core.heapquery;

import java.io.IOException;

class UnreferencedRemover extends com.zendeno.core.heap.ObjectHandler {

    final RetainedSizeCalculator owner;
    /**
     * Holds class object ids already handled, so each class's dump is looked up only once per run.
     */
    final com.zendeno.core.util.collections.sets.IdSet visited;
    final com.zendeno.core.util.collections.list.IntList pending;
    final int total;
    final com.zendeno.core.heap.ObjectSet retainedNode;
    long processedCount = 0;

    UnreferencedRemover(RetainedSizeCalculator calculator, com.zendeno.core.util.collections.sets.IdSet visitedClasses, com.zendeno.core.util.collections.list.IntList pendingIds, int count, com.zendeno.core.heap.ObjectSet retained)
    {
        owner = calculator;
        visited = visitedClasses;
        pending = pendingIds;
        total = count;
        retainedNode = retained;
    }

    @Override
    public boolean visitObject(com.zendeno.core.heap.HeapObjectRecord entry)
        throws IOException 
    {
        // the class object of a reachable instance is reachable as well
        if(entry.getClassInfo() != null && visited.add(entry.getClassInfo().getObjectId()))
        {
            com.zendeno.core.classdump.ClassDump classDump = (com.zendeno.core.classdump.ClassDump)owner.snapshot.getClassDumps().get(entry.getClassInfo());
            
            if(classDump != null)
            {
                int classObjectId = (int)classDump.getId();
                com.zendeno.core.heap.info.ObjectInfo info = owner.snapshot.getObjectInfo(classObjectId);
                
                // The mark check keeps a class object already reached as an ordinary reference
                // from being queued again.
                if(info.getMark() == 0L)
                {
                    info.setMark(1L);
                    pending.add(classObjectId);
                }
            }
        }
        // Progress is objects processed against the total object count, e.g. the 50th of 200
        // reports 25.
        owner.snapshot.reportProgress(com.zendeno.core.comm.event.ProgressStage.REMOVING_UNREFERENCED, ++processedCount * 100L / (long)total);
        // Objects the reader reports as retained go into the set computeRetainedSet returns;
        // updateRetained is then called with false for every object.
        if(owner.snapshot.isRetained(entry, entry.getIntIndex(), true, true))
            retainedNode.add(entry, entry.getIntIndex());

        owner.snapshot.updateRetained(entry, entry.getIntIndex(), false);
        return true;
    }

    @Override
    public boolean visitReference(int targetIndex, int slotIndex, boolean weak)
        throws IOException 
    {
        com.zendeno.core.heap.info.ObjectInfo info = owner.snapshot.getObjectInfo(targetIndex);
        // Weak references mark their target only when KEEP_WEAK_REFS is set; negative indices and
        // marked objects are skipped, and the mark is set before queueing so each object is pushed
        // once.
        if((!weak || RetainedSizeCalculator.KEEP_WEAK_REFS) && targetIndex >= 0 && info.getMark() == 0L)
        {
            info.setMark(1L);
            pending.add(targetIndex);
        }
        return true;
    }
}
