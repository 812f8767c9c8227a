/*
 * Finds a chain of references between two heap objects named by a counter snapshot and returns it
 * as a PathResult. findPaths tries a forward search, then a backward one with the ids swapped,
 * then an undirected one, each only when enabled and only while no path has been found.
 * searchPaths runs a breadth-first search whose queue, visited set and found flag are shared with
 * a PathSearchVisitor created for each dequeued node. buildPath then walks the parent links back
 * from the target to turn the nodes into PathEntry records. Running out of memory during the
 * search yields a PathResult built from true instead of a path.
 */
package com.zendeno.core.heapquery;

import com.zendeno.core.classdump.ClassDump;
import com.zendeno.core.classdump.FieldInfo;
import com.zendeno.core.classdump.ReferenceKey;
import com.zendeno.core.classdump.PathEntry;
import com.zendeno.core.comm.data.PathResult;
import com.zendeno.core.heapdump.HeapReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

public class PathFinder {

    public PathFinder() 
    {
    }

    public static com.zendeno.core.comm.data.PathResult findPaths(HeapReader heapreader, com.zendeno.core.comm.message.CounterSnapshot counter)
        throws IOException 
    {
        try
        {
            List list = null;
            heapreader.reportProgress(com.zendeno.core.comm.event.ProgressStage.SEARCHING_FIRST_TO_SECOND, 0L);

            // The first and second ids of the counter are the two objects.
            if(counter.isForward())
            {
                heapreader.reportProgress(com.zendeno.core.comm.event.ProgressStage.SEARCHING_FIRST_TO_SECOND, -1L);
                // The long ids are cast to int to match searchPaths; a directed search follows
                // references out of the first object.
                list = searchPaths(heapreader, (int)counter.getFirstId(), (int)counter.getSecondId(), true, counter.isIncludeWeak(), counter.isCheckFields());
            }

            if(counter.isBackward() && list == null)
            {
                heapreader.reportProgress(com.zendeno.core.comm.event.ProgressStage.SEARCHING_SECOND_TO_FIRST, -1L);
                // Runs only if the forward search was off or found nothing; it still follows
                // outgoing references, but starting from the second object.
                list = searchPaths(heapreader, (int)counter.getSecondId(), (int)counter.getFirstId(), true, counter.isIncludeWeak(), counter.isCheckFields());
            }
            
            if(counter.isUndirected() && list == null)
            {
                heapreader.reportProgress(com.zendeno.core.comm.event.ProgressStage.SEARCHING_UNDIRECTED, -1L);
                // Only this call passes directed as false, which lets searchPaths also step from
                // an object to its referrers.
                list = searchPaths(heapreader, (int)counter.getFirstId(), (int)counter.getSecondId(), false, counter.isIncludeWeak(), counter.isCheckFields());
            }

            // list stays null when every enabled search fails, and that null is handed to
            // PathResult.
            return new PathResult(list);
        } catch(OutOfMemoryError error) {
            
            error.printStackTrace();
        }
        // Reached only after an OutOfMemoryError was caught; the result is built from true rather
        // than a list.
        return new PathResult(true);
    }

    /**
     * Returns the list from buildPath as soon as the target is seen, or null once the queue is
     * empty.
     */
    private static List searchPaths(HeapReader heapreader, int startId, int targetId, boolean directed, boolean includeWeak, 
            boolean checkFields)
        throws IOException 
    {
        // PathNode ordering puts shallower nodes at the queue head, so the search runs breadth-first.
        PriorityQueue priorityqueue = new PriorityQueue();
        // One visited set is shared by every visitor of this search, so an id is not queued again
        // once it has been added; the start id itself is never added.
        com.zendeno.core.util.collections.sets.IdSet visited = com.zendeno.core.util.factory.IdSetFactory.create(4);
        com.zendeno.core.util.collections.map.ObjectIndex objectindex = heapreader.getObjectIndex();
        priorityqueue.add(new PathNode(startId, null));
        // A one-element array lets the visitor report a hit back to this loop; it is cleared
        // before each traversal.
        boolean found[] = new boolean[1];
            while(!priorityqueue.isEmpty()) 
            {
            PathNode current = (PathNode)priorityqueue.remove();
            heapreader.checkCanceled();
            int currentId = current.index;
            found[0] = false;
            // The visitor queues unseen ids as children of current and sets found[0] when it meets
            // targetId.
            heapreader.traverse(currentId, new PathSearchVisitor(checkFields, objectindex, includeWeak, targetId, found, visited, current, priorityqueue));
            // The target gets a plain PathNode, so buildPath reads this last step as current
            // referring to the target.
            if(found[0])
                return buildPath(heapreader, new PathNode(targetId, current));
            // an undirected search also walks from an object to its referrers
            if(!directed && (!checkFields || objectindex.get(currentId) == null))
            {
                // When checkFields is set, an id present in the object index, that is a class
                // dump, gets no referrer step.
                com.zendeno.core.util.collections.LongIterator referrers = heapreader.getReferrers(currentId, includeWeak, false);
                do
                {
                    if(!referrers.hasNext())
                        break;
                    int referrerId = (int)referrers.next();
                    // A ReversePathNode marks that this step runs from the target to current, so
                    // buildPath looks the reference up in that direction.
                    if(referrerId == targetId)
                        return buildPath(heapreader, new ReversePathNode(targetId, current));
                    // Referrer id -2 is skipped, as are ids already visited.
                    if(referrerId != -2L && !visited.contains(referrerId))
                    {
                        boolean accept = false;
                        // A referrer that is a class is accepted only if one of its object-typed
                        // static fields holds currentId, reading the references list at the same
                        // index as the static field list; any other referrer is accepted.
                        ClassDump classDump = (ClassDump)objectindex.get(referrerId);
                        if(classDump == null)
                        {
                            accept = true;
                        } else
                        {
                            ArrayList list = classDump.getReferences();
                            for(int i = 0; !accept && i < classDump.getClassInfo().getStaticFields().size(); i++)
                                if(((FieldInfo)classDump.getClassInfo().getStaticFields().get(i)).isObjectType() && ((Long)list.get(i)).intValue() == currentId)
                                    accept = true;
                        }
                        if(accept)
                        {
                            // Only accepted referrers are marked visited, so a rejected class can
                            // still be reached by another route.
                            visited.add(referrerId);
                            priorityqueue.add(new ReversePathNode(referrerId, current));
                        }
                    }
                } while(true);
            }
                        
        }
        // Null tells findPaths to try the next enabled direction.
        return null;
    }

    /**
     * Builds the entries from the target back toward the start, one per parent link, so the first
     * entry describes the step into the target. Each step needs at least one reference between its
     * two ids, and only the first one found is used.
     */
    private static List buildPath(HeapReader heapreader, PathNode node)
        throws IOException 
    {
        ArrayList path = new ArrayList();
        PathNode child = node;
        PathNode parent = child.parent;
        com.zendeno.core.classdump.HeapItemDump heapitemdump = null;
        while(parent != null) 
        {
            ArrayList references = new ArrayList();
            // For a ReversePathNode the child refers to the parent, so the lookup runs child to
            // parent and the parent is recorded; otherwise the parent refers to the child and the
            // child is recorded.
            if(child instanceof ReversePathNode)
            {
                heapreader.findReferences(references, child.index, parent.index);
                // The holder kept from the previous step is reused when its id matches, sparing a
                // getHeapItem call. For start S, then A, then target T: the first step records T
                // and keeps the holder of the A-to-T reference; the next step needs A's item and
                // reuses it if that holder's id is A.
                if(heapitemdump == null || (int)heapitemdump.getId() != parent.index)
                    heapitemdump = heapreader.getHeapItem(parent.index, false);
            } else {
                heapreader.findReferences(references, parent.index, child.index);
                if(heapitemdump == null || (int)heapitemdump.getId() != child.index)
                    heapitemdump = heapreader.getHeapItem(child.index, false);
            }
            ReferenceKey referenceKey = (ReferenceKey)references.get(0);
            path.add(new PathEntry(referenceKey, heapitemdump));
            heapitemdump = referenceKey.getHolder();
            child = parent;
            parent = child.parent;
        }
        return path;
    }
}
