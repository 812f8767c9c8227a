package com.zendeno.core.heapquery;

import java.io.IOException;

/**
 * Visitor for the reachability pass; it marks and queues unmarked targets and collects retained
 * entries.
 */
class UnreferencedRemover extends com.zendeno.core.heap.ObjectVisitor {

    final RetainedSizeCalculator owner;
    final com.zendeno.core.util.collections.set.LongSet visited;
    final com.zendeno.core.util.collections.list.IntList pending;
    final int total;
    final com.zendeno.core.heap.ObjectSet retainedNode;
    long processedCount = 0;

    UnreferencedRemover(RetainedSizeCalculator calculator, com.zendeno.core.util.collections.set.LongSet visitedClasses, com.zendeno.core.util.collections.list.IntList pendingIds, int count, com.zendeno.core.heap.ObjectSet retained)
    {
        owner = calculator;
        visited = visitedClasses;
        pending = pendingIds;
        total = count;
        retainedNode = retained;
    }

    @Override
    public boolean visitObject(com.zendeno.core.heap.HeapObjectEntry entry)
        throws IOException 
    {
        // the class object of a reachable instance is reachable as well
        if(entry.getClassData() != null && visited.add(entry.getClassData().getId()))
        {
            com.zendeno.core.classdump.ClassDump classDump1 = (com.zendeno.core.classdump.ClassDump)owner.snapshot.getClassDumps().get(entry.getClassData());
            
            if(classDump1 != null)
            {
                int classObjectId = (int)classDump1.getObjectId();
                com.zendeno.core.heap.info.ObjectInfo info = owner.snapshot.getObjectInfo(classObjectId);
                
                if(info.getMark() == 0L)
                {
                    info.setMark(1L);
                    pending.add(classObjectId);
                }
            }
        }
        // The progress percentage counts visited objects out of all objects in the heap.
        owner.snapshot.setProgress(com.zendeno.core.comm.event.ProgressStage.REMOVING_UNREFERENCED, ++processedCount * 100L / (long)total);
        if(owner.snapshot.isRetained(entry, (int)entry.getObjectId(), true, true))
            retainedNode.add(entry, (int)entry.getObjectId());

        owner.snapshot.updateRetained(entry, (int)entry.getObjectId(), false);
        return true;
    }

    @Override
    public boolean visitReference(int i, int j, boolean weak)
        throws IOException 
    {
        com.zendeno.core.heap.info.ObjectInfo info = owner.snapshot.getObjectInfo(i);
        // Weak references are followed only when KEEP_WEAK_REFS is set. Negative ids are skipped
        // before marking, but info is fetched first.
        if((!weak || RetainedSizeCalculator.KEEP_WEAK_REFS) && i >= 0 && info.getMark() == 0L)
        {
            info.setMark(1L);
            pending.add(i);
        }
        return true;
    }
}
