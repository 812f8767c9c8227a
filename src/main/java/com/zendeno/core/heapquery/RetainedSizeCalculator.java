/*
 * Marks which heap objects are reachable from GC roots and measures how much memory a set of
 * objects keeps alive. computeRetainedSet walks from the roots with UnreferencedRemover, using the
 * per-object mark as the seen flag, and files each object left unmarked as unreferenced.
 * retainedSizeOf first marks, in a separate id set, everything the roots reach without entering
 * the given objects, then sums the shallow sizes of what the given objects reach beyond that
 * through sumRetainedSizeFiltered and RetainedSizeVisitor. Each walk pops an explicit pending list
 * from its end, so traversal is depth-first without recursion. getSpecialClasses and
 * markReferenced also write into the reader's class registry and root list.
 */
package com.zendeno.core.heapquery;

import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.heapdump.HeapReference;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RetainedSizeCalculator {

    /**
     * Boolean.getBoolean is true only when the system property equals true, ignoring case; it is
     * read once when the class loads, so later changes have no effect.
     */
    static final boolean KEEP_WEAK_REFS = Boolean.getBoolean("zendeno.keepWeaklyReferenced");
    /**
     * Same rule; when true, roots of a stack kind are not used to seed computeRetainedSet.
     */
    private static final boolean IGNORE_STACK_REFS = Boolean.getBoolean("zendeno.ignoreStackReferences");
    /**
     * Passed with the object count to IdSetFactory.create when retainedSizeOf builds its visited
     * set.
     */
    private static final int SAMPLE_LIMIT = 0x7a120;
    /**
     * Shared with the visitors in this package, which read class dumps and object info through it.
     */
    HeapReader snapshot;

    public RetainedSizeCalculator(HeapReader reader) {
        snapshot = reader;
    }

    /**
     * Maps each special value type to its ClassData; java.lang.Class is filed under CONCRETE_CLASS
     * when it has no special type of its own.
     */
    public Map getSpecialClasses()
    {
        Map map = new HashMap();
        
        for(Iterator iterator = snapshot.getClassRegistry().values().iterator();iterator.hasNext();) 
        {
            com.zendeno.core.classdump.ClassData classData = (com.zendeno.core.classdump.ClassData)iterator.next();
            com.zendeno.core.classdump.HeapValueType specialType = classData.getSpecialType();
            if(specialType != null)
                map.put(specialType, classData);
            else  if(classData.getName().equals("java.lang.Class"))
                map.put(com.zendeno.core.classdump.HeapValueType.CONCRETE_CLASS, classData);
        }

        // fall back to synthetic array classes if the dump did not contain them
        if(map.size() < 3)
        {
            // With exactly one entry an OBJECT_ARRAY class is also created. For example, an entry
            // for java.lang.Class alone leads to nine additions, while two entries lead to the
            // eight primitive array types only; map.put replaces any entry the dump already gave
            // for those types.
            if(map.size() == 1)
                addSpecialClass(map, com.zendeno.core.classdump.HeapValueType.OBJECT_ARRAY);
            addSpecialClass(map, com.zendeno.core.classdump.HeapValueType.BOOLEAN_ARRAY);
            addSpecialClass(map, com.zendeno.core.classdump.HeapValueType.BYTE_ARRAY);
            addSpecialClass(map, com.zendeno.core.classdump.HeapValueType.CHAR_ARRAY);
            addSpecialClass(map, com.zendeno.core.classdump.HeapValueType.SHORT_ARRAY);
            addSpecialClass(map, com.zendeno.core.classdump.HeapValueType.INT_ARRAY);
            addSpecialClass(map, com.zendeno.core.classdump.HeapValueType.LONG_ARRAY);
            addSpecialClass(map, com.zendeno.core.classdump.HeapValueType.FLOAT_ARRAY);
            addSpecialClass(map, com.zendeno.core.classdump.HeapValueType.DOUBLE_ARRAY);
        }
        return map;
    }

    /**
     * Creates a synthetic ClassData for the type and registers it both in the map and in the
     * reader's class registry under its object id, so the registry grows on every call.
     */
    public void addSpecialClass(Map map, com.zendeno.core.classdump.HeapValueType type)
    {
        com.zendeno.core.classdump.ClassData classData = new com.zendeno.core.classdump.ClassData(type);
        map.put(type, classData);
        snapshot.getClassRegistry().put(classData.getObjectId(), classData);
    }

    /**
     * Adds a root for the class object of every class listed by node 0, then for each class among
     * unreferenced objects that node 0 lacks; the set check keeps a class found in both from
     * getting a second root. Null classes and classes with no class dump are skipped.
     */
    public void markReferenced()
        throws IOException 
    {
        Set set = snapshot.getNode(0).getClasses();
        for(Iterator iterator = set.iterator(); iterator.hasNext();)
        {
            com.zendeno.core.classdump.ClassData classData = (com.zendeno.core.classdump.ClassData)iterator.next();
            if(classData != null)
            {
                com.zendeno.core.classdump.ClassDump classDump = (com.zendeno.core.classdump.ClassDump)snapshot.getClassDumps().get(classData);
                if(classDump != null)
                    snapshot.addRoot(HeapReference.forObjectId(classDump.getId()));
            }
        }

        for(Iterator iterator = snapshot.getUnreferencedObjects().getClasses().iterator(); iterator.hasNext();)
        {
            com.zendeno.core.classdump.ClassData classData = (com.zendeno.core.classdump.ClassData)iterator.next();
            if(classData != null && !set.contains(classData))
            {
                com.zendeno.core.classdump.ClassDump classDump = (com.zendeno.core.classdump.ClassDump)snapshot.getClassDumps().get(classData);
                if(classDump != null)
                    snapshot.addRoot(HeapReference.forObjectId(classDump.getId()));
            }
        }

    }

    /**
     * Requires every mark to be 0 at the start, since a nonzero mark is taken as already reached.
     * Fills the reader's unreferenced objects, and unreferencedIds when not null, with every
     * node-0 object left unmarked, and returns the set UnreferencedRemover filled with retained
     * objects.
     */
    public com.zendeno.core.heap.ObjectSet computeRetainedSet(com.zendeno.core.util.collections.sets.IdSet unreferencedIds)
        throws IOException 
    {
        com.zendeno.core.heap.ObjectSet allObjects = snapshot.getNode(0);
        com.zendeno.core.heap.ObjectSet retained = com.zendeno.core.heap.ObjectSet.create(0, false, snapshot);
        int objectCount = snapshot.getObjectCount();
        com.zendeno.core.util.collections.list.IntList pending = new com.zendeno.core.util.collections.list.IntArrayList();
        // seed the traversal with the GC roots
        Iterator iterator = snapshot.getRoots().iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            HeapReference root = (HeapReference)iterator.next();
            if(!IGNORE_STACK_REFS || !root.getKind().isStackReference())
            {
                int rootId = root.getIndex();
                if(rootId != -1)
                {
                    com.zendeno.core.heap.info.ObjectInfo rootInfo = snapshot.getObjectInfo(rootId);
                    // Setting the mark before pushing means a root listed twice is queued only
                    // once.
                    if(rootInfo.getMark() == 0L)
                    {
                        rootInfo.setMark(1L);
                        pending.add(rootId);
                    }
                }
            }
        } while(true);
        com.zendeno.core.util.collections.sets.HashIdSet visitedClasses = new com.zendeno.core.util.collections.sets.HashIdSet();
        UnreferencedRemover unreferencedremover = new UnreferencedRemover(this, visitedClasses, pending, objectCount, retained);
        // Popping from the end makes the pending list a stack, and the remover pushes onto the
        // same list while this loop drains it.
        while(!pending.isEmpty()) 
        {
            int objectId = pending.removeAt(pending.size() - 1);
            snapshot.traverse(objectId, unreferencedremover);
        }
        // everything left unmarked was not reachable
        for(com.zendeno.core.util.collections.LongIterator ids = allObjects.getIterator(); ids.hasNext();)
        {
            int id = (int)ids.next();
            com.zendeno.core.heap.info.ObjectInfo info = snapshot.getObjectInfo(id);
            if(info.getMark() == 0L)
            {
                snapshot.getUnreferencedObjects().add(snapshot.getRecord(id), id);
                if(unreferencedIds != null)
                    unreferencedIds.add(id);
            }
        }

        // Node 0 is released only after the final scan has read it.
        allObjects.release();
        return retained;
    }

    /**
     * Total shallow size of everything strongly reachable from the ids, each object counted once.
     */
    public long sumRetainedSize(com.zendeno.core.util.collections.LongIterator ids)
        throws IOException 
    {
        return sumRetainedSizeFiltered(ids, null);
    }

    /**
     * Ids already in visited are neither counted nor traversed, which is how retainedSizeOf leaves
     * out what the roots reach. Duplicate input ids are counted once because visited.add rejects
     * the repeat.
     */
    private long sumRetainedSizeFiltered(com.zendeno.core.util.collections.LongIterator ids, com.zendeno.core.util.collections.sets.IdSet visited)
        throws IOException 
    {
        if(visited == null)
            visited = com.zendeno.core.util.factory.IdSetFactory.create(4);
        com.zendeno.core.util.collections.list.LongList pending = com.zendeno.core.util.factory.IdSetFactory.createMemoryList(4);
        do
        {
            if(!ids.hasNext())
                break;
            long id = ids.next();
            if(visited.add(id))
                pending.add(id);
        } while(true);
        // A one-element array lets each RetainedSizeVisitor add to the same total.
        long totalSize[] = new long[1];
        while(!pending.isEmpty()) 
        {
            int objectId = (int)pending.removeAt(pending.size() - 1);
            snapshot.traverse(objectId, new RetainedSizeVisitor(this, totalSize, visited, pending));
            // Checked after each object, so cancellation takes effect between traversals.
            snapshot.checkCanceled();
        }
        return totalSize[0];
    }

    /**
     * Sums the shallow sizes of objects reachable from the given set but no longer reachable from
     * the roots once paths through the set are cut.
     */
    public long retainedSizeOf(com.zendeno.core.heap.ObjectSet objects)
        throws IOException 
    {
        // A single object uses the retained size already stored in its ObjectInfo, skipping both
        // walks.
        if(objects.getInstanceCount() + objects.getClassObjectCount() == 1)
        {
            int objectId = (int)objects.getIterator().next();
            return snapshot.getObjectInfo(objectId).getRetainedSize();
        }
        int objectCount = snapshot.getObjectCount();
        com.zendeno.core.util.collections.list.LongList pending = com.zendeno.core.util.factory.IdSetFactory.createMemoryList(4);
        com.zendeno.core.util.collections.sets.IdSet visited = com.zendeno.core.util.factory.IdSetFactory.create(4, SAMPLE_LIMIT, objectCount);
        // mark everything reachable from the roots without passing through the given objects
        Iterator iterator = snapshot.getRoots().iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            HeapReference root = (HeapReference)iterator.next();
            // INSTANCES roots are skipped, so they do not keep objects alive for this calculation;
            // so are roots whose object is not in the dump (index -1).
            if(root.getKind() != ReferenceKind.INSTANCES)
            {
                int rootId = root.getIndex();
                // Roots inside the given set are not seeded, so nothing is reached through them.
                if(rootId != -1 && !objects.contains(rootId) && visited.add(rootId))
                    pending.add(rootId);
            }
        } while(true);
        com.zendeno.core.heap.HeapObjectRecord lastObject[] = new com.zendeno.core.heap.HeapObjectRecord[1];
        com.zendeno.core.heap.ObjectHandler referrerVisitor = new ReferrerCapture(this, lastObject, objects, visited, pending);
        long processed = 0L;
        do
        {
            if(pending.isEmpty())
                break;
            int objectId = (int)pending.removeAt(pending.size() - 1);
            snapshot.traverse(objectId, referrerVisitor);
            // The class object of each traversed non-class object is fed in as an extra strong
            // reference, so classes used by root-reachable instances count as reached.
            if(lastObject[0] != null && lastObject[0].getType() != com.zendeno.core.classdump.HeapValueType.CONCRETE_CLASS && lastObject[0].getClassInfo() != null)
            {
                com.zendeno.core.classdump.ClassDump classDump = (com.zendeno.core.classdump.ClassDump)snapshot.getClassDumps().get(lastObject[0].getClassInfo());
                if(classDump != null)
                    referrerVisitor.visitReference((int)classDump.getId(), -1, false);
            }
            // Progress is processed objects as a percentage of all objects, e.g. 250 of 1000
            // reports 25.
            snapshot.reportProgress(com.zendeno.core.comm.event.ProgressStage.CALCULATING_RETAINED_SIZE, ++processed * 100L / (long)objectCount);
        } while(true);
        snapshot.reportProgress(com.zendeno.core.comm.event.ProgressStage.CALCULATING_RETAINED_SIZE, -1L);
        // visited now holds everything reached from the roots; for example, with the set {A} where
        // A refers to B and D and a root also reaches B, only A and D are summed.
        return sumRetainedSizeFiltered(objects.getIterator(), visited);
    }

}
