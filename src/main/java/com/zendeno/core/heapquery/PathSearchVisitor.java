/*
 * Visitor that a path search creates for one dequeued node: it receives the node's object and its
 * references and feeds unseen ids into the shared priority queue as children of that node. Hitting
 * the target sets the shared found flag instead of queueing. With checkFields set, class objects
 * are expanded through their object-typed static fields, and ids found in the class map are never
 * queued by this visitor.
 */
package com.zendeno.core.heapquery;

import com.zendeno.core.classdump.ClassDump;
import com.zendeno.core.classdump.FieldInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.PriorityQueue;

final class PathSearchVisitor extends com.zendeno.core.heap.ObjectHandler {

    final boolean checkFields;
    final com.zendeno.core.util.collections.map.ObjectIndex classMap;
    /**
     * When true, weak references are followed as well as strong ones.
     */
    final boolean allowUndirected;
    final int target;
    final boolean found[];
    final com.zendeno.core.util.collections.sets.IdSet visited;
    final PathNode parent;
    final PriorityQueue queue;

    PathSearchVisitor(boolean checkFields, com.zendeno.core.util.collections.map.ObjectIndex classMap, boolean allowUndirected, int target, boolean found[], com.zendeno.core.util.collections.sets.IdSet visited, PathNode parent, PriorityQueue queue)
    {
        this.checkFields = checkFields;
        this.classMap = classMap;
        this.allowUndirected = allowUndirected;
        this.target = target;
        this.found = found;
        this.visited = visited;
        this.parent = parent;
        this.queue = queue;
    }

    @Override
    public boolean visitObject(com.zendeno.core.heap.HeapObjectRecord entry)
        throws IOException 
    {
        // for class objects only the static fields are followed
        if(checkFields && entry.getType() == com.zendeno.core.classdump.HeapValueType.CONCRETE_CLASS)
        {
            // Static field i is read from index i of the class dump's references list, and the id
            // is unboxed from a Long.
            ArrayList list = ((ClassDump)classMap.get(entry.getIntIndex())).getReferences();
            for(int i = 0; i < entry.getClassInfo().getStaticFields().size(); i++)
            {
                FieldInfo fieldinfo = (FieldInfo)entry.getClassInfo().getStaticFields().get(i);
                // Stops at the first static field that holds the target.
                if(fieldinfo.isObjectType() && enqueueNode(((Long)list.get(i)).intValue()))
                    return false;
            }
            // Returns false in this branch whether or not the target was hit; all other objects
            // return true.
            return false;
        } else
        {
            return true;
        }
    }

    @Override
    public boolean visitReference(int targetIndex, int slotIndex, boolean weak)
        throws IOException 
    {
        // Returns false once the target is hit and true otherwise; weak references are skipped
        // unless allowUndirected is set.
        if(allowUndirected || !weak)
            return !enqueueNode(targetIndex);
        else
            return true;
    }

    private boolean enqueueNode(int i)
    {
        PathNode node;
        // Id -1 is ignored.
        if(i != -1)
        {
            // The target is checked before the class-map filter, so a class can still be found as
            // the target.
            if(i == target)
            {
                found[0] = true;
                return true;
            }
            if(!checkFields || classMap.get(i) == null)
                if(!visited.contains(i))
                {
                    // Marking visited before queueing keeps a second reference to the same object
                    // from queueing it twice.
                    visited.add(i);
                    node = new PathNode(i, parent);
                    queue.add(node);
                }
        }
        return false;
    }
}
