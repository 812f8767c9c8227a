package com.zendeno.core.heap;

import com.zendeno.core.collection.Releasable;
import com.zendeno.core.util.factory.IdSetFactory;
import com.zendeno.core.collection.factory.IdCollectionIO;
import com.zendeno.core.collection.factory.PagingSettings;
import com.zendeno.core.util.collections.IdCollection;
import com.zendeno.core.util.collections.LongIterator;
import com.zendeno.core.util.collections.list.LongList;
import com.zendeno.core.util.collections.sets.IdSet;
import com.zendeno.core.util.collections.sets.HashIdSet;
import com.zendeno.core.comm.event.ProgressStage;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.heapquery.RetainedSizeCalculator;
import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.classdump.HeapItemDump;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.classdump.HeapItemClass;
import com.zendeno.core.classdump.SortOrder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ObjectSet implements Releasable {
    /**
     * Entries per page in every paged id list this class creates.
     */
    public static final int PAGE_SIZE = 5000;
    /**
     * Ranges shorter than this many entries are sorted by insertion sort inside mergeSort.
     */
    private static final int INSERTION_SORT_THRESHOLD = 7;
    /**
     * Holds the classes of the added records; class objects are entered here under the class
     * returned by getJavaLangClass.
     */
    private Set classes = new HashSet<>();
    /**
     * Holds the classes whose own class objects were added, filled only when this set's id is
     * above 0.
     */
    private Set classObjects = new HashSet<>();
    private IdCollection ids;
    /**
     * Non-null when ids is an IdSet, or after getIdSet has built one; it is cleared whenever ids
     * is replaced.
     */
    private IdSet idSet;
    private int id;
    private int classObjectCount;
    private int instanceCount;
    private long classObjectSize;
    private long instanceSize;
    /**
     * Starts true and turns false once instances of different types, or object arrays of different
     * classes, are added.
     */
    private boolean uniformType = true;
    private HeapValueType type;
    /**
     * Internal class id of the last instance added while the set is uniform; it is compared only
     * for OBJECT_ARRAY.
     */
    private long uniformClassId;
    private boolean uniformAllocationSpot = true;
    private long allocationSpotId;
    private boolean containsClassObjects;
    private HeapReader snapshot;
    /**
     * Cursor shared by successive getObjects calls; restart and any sort-order change replace it.
     */
    private LongIterator iterator;
    private SortOrder sortOrder = SortOrder.UNSORTED;
    private boolean ascending = false;
    private int timedCount = 0;
    private int untimedCount = 0;
    private int maxAllocationTime = 0;
    /**
     * Starts at Integer.MAX_VALUE so the first timed record sets it, and stays there if no record
     * is timed.
     */
    private int minAllocationTime = Integer.MAX_VALUE;
    /**
     * Both cached sizes use 0 to mean "not computed", so a true size of 0 is recomputed on every
     * call.
     */
    private long deepSize;
    private long retainedSize;

    /**
     * In memory the ids go to the collection from IdSetFactory.create; otherwise they go to a
     * paged list with PAGE_SIZE entries per page.
     */
    public static ObjectSet create(int id, boolean inMemory, HeapReader snapshot) {
        if (inMemory) {
            return new ObjectSet(id, IdSetFactory.create(4), snapshot);
        }
        return new ObjectSet(id, IdSetFactory.createList(new PagingSettings(4, PAGE_SIZE)), snapshot);
    }

    /**
     * The placeholder id -1 is replaced by the id stored in the stream.
     */
    public static ObjectSet read(DataInput input, boolean inMemory, HeapReader snapshot) throws IOException {
        ObjectSet objectSet;
        if (inMemory) {
            objectSet = new ObjectSet(-1, IdSetFactory.create(4), snapshot);
        } else {
            objectSet = new ObjectSet(-1, IdSetFactory.createList(new PagingSettings(4, PAGE_SIZE)), snapshot);
        }
        objectSet.readFields(input);
        return objectSet;
    }

    /**
     * The field order must match write exactly. Class ids are read in external form and translated
     * back to internal ones.
     */
    private void readFields(DataInput input) throws IOException {
        int classCount = input.readInt();
        for (int i = 0; i < classCount; i++) {
            classes.add(snapshot.getClassRegistry().get(snapshot.toInternalId(input.readLong())));
        }
        IdCollectionIO.read(ids, input);
        id = input.readInt();
        classObjectCount = input.readInt();
        instanceCount = input.readInt();
        classObjectSize = input.readLong();
        instanceSize = input.readLong();
        uniformType = input.readBoolean();
        int typeId = input.readInt();
        // write stores 0 for a null type, so a 0 here leaves the type null.
        if (typeId != 0) {
            type = HeapValueType.fromCode(typeId);
        }
        uniformClassId = snapshot.toInternalId(input.readLong());
        uniformAllocationSpot = input.readBoolean();
        allocationSpotId = snapshot.toInternalId(input.readLong());
        sortOrder = SortOrder.valueOf(input.readUTF());
        ascending = input.readBoolean();
        timedCount = input.readInt();
        untimedCount = input.readInt();
        maxAllocationTime = input.readInt();
        minAllocationTime = input.readInt();
        deepSize = input.readLong();
        retainedSize = input.readLong();
        containsClassObjects = input.readBoolean();
        // A count comes first, then one external class id per class object.
        for (int i = input.readInt(); i > 0; i--) {
            classObjects.add(snapshot.getClassRegistry().get(snapshot.toInternalId(input.readLong())));
        }
    }

    public void write(DataOutput output) throws IOException {
        output.writeInt(classes.size());
        for (ClassData classInfo : (Set<ClassData>) classes) {
            // A null class is written as 0 instead of being translated.
            output.writeLong(classInfo == null ? 0L : snapshot.toExternalId(classId(classInfo)));
        }
        IdCollectionIO.write(ids, 4, output);
        output.writeInt(id);
        output.writeInt(classObjectCount);
        output.writeInt(instanceCount);
        output.writeLong(classObjectSize);
        output.writeLong(instanceSize);
        output.writeBoolean(uniformType);
        output.writeInt(type != null ? type.getCode() : 0);
        output.writeLong(snapshot.toExternalId(uniformClassId));
        output.writeBoolean(uniformAllocationSpot);
        output.writeLong(snapshot.toExternalId(allocationSpotId));
        output.writeUTF(sortOrder.name());
        output.writeBoolean(ascending);
        output.writeInt(timedCount);
        output.writeInt(untimedCount);
        output.writeInt(maxAllocationTime);
        output.writeInt(minAllocationTime);
        output.writeLong(deepSize);
        output.writeLong(retainedSize);
        output.writeBoolean(containsClassObjects);
        output.writeInt(classObjects.size());
        for (ClassData classInfo : (Set<ClassData>) classObjects) {
            output.writeLong(classInfo == null ? 0L : snapshot.toExternalId(classId(classInfo)));
        }
    }

    private ObjectSet(int id, IdCollection ids, HeapReader snapshot) {
        this.id = id;
        this.ids = ids;
        this.snapshot = snapshot;
        if (ids instanceof IdSet) {
            idSet = (IdSet) ids;
        }
    }

    /**
     * Copies an IdSet into a paged list, which getObject requires because it casts ids to
     * LongList. idSet is cleared in every case, so contains rebuilds it from the list.
     */
    public void convertToList() {
        if (ids instanceof IdSet) {
            LongList list = IdSetFactory.createList(new PagingSettings(4, PAGE_SIZE));
            list.addAll(ids);
            ids = list;
        }
        idSet = null;
    }

    public IdCollection getIds() {
        return ids;
    }

    public LongIterator getIterator() {
        return ids.iterator();
    }

    public int getSize() {
        return ids.size();
    }

    public int getId() {
        return id;
    }

    public Set getClasses() {
        return classes;
    }

    public Set getClassObjects() {
        return classObjects;
    }

    public boolean contains(long objectId) {
        return getIdSet().contains(objectId);
    }

    public boolean containsClassObjects() {
        return containsClassObjects;
    }

    /**
     * Built from ids on the first call and kept until sort or convertToList replaces ids.
     */
    public IdSet getIdSet() {
        if (idSet == null) {
            idSet = IdSetFactory.createFrom(4, ids);
        }
        return idSet;
    }

    /**
     * Adds the index only; none of the aggregates change.
     */
    public void add(int objectId) {
        ids.add(objectId);
    }

    /**
     * Aggregates change only when the index is not -1, the record is non-null and ids.add returns
     * true, so a duplicate index is counted once.
     */
    public void add(ObjectRecord record, int objectId) {
        if (objectId != -1 && record != null && ids.add(objectId)) {
            int allocationTime = record.getAllocationTime();
            // A time of 0 or less counts as untimed and leaves the range alone. For example, times
            // 5, 0 and 9 give timed 2, untimed 1, min 5 and max 9.
            if (allocationTime > 0) {
                timedCount++;
                maxAllocationTime = Math.max(maxAllocationTime, allocationTime);
                minAllocationTime = Math.min(minAllocationTime, allocationTime);
            } else {
                untimedCount++;
            }
            ClassData classInfo = record.getClassInfo();
            // A class object's own class goes into classObjects, while classes receives the class
            // returned by getJavaLangClass.
            if (record.getType() == HeapValueType.CONCRETE_CLASS) {
                if (id > 0) {
                    classObjects.add(classInfo);
                }
                containsClassObjects = true;
                classInfo = snapshot.getJavaLangClass();
            }
            if (classInfo != null) {
                classes.add(classInfo);
            }
            HeapValueType recordType = record.getType();
            // Records of both class kinds go to the class-object totals; every other type goes to
            // the instance totals.
            if (recordType != HeapValueType.CONCRETE_CLASS && recordType != HeapValueType.INSTANCE_OF_CLASS) {
                instanceSize += (long) record.getShallowSize();
                instanceCount++;
                // track whether all instances share the same type (and array class)
                if (uniformType) {
                    // For example, two OBJECT_ARRAY records whose class ids differ make
                    // uniformType false on the second record; type and class are still updated on
                    // that same call.
                    if (type != null && recordType != type) {
                        uniformType = false;
                    } else if (type == HeapValueType.OBJECT_ARRAY && uniformClassId != 0L && classInfo != null && uniformClassId != classId(classInfo)) {
                        uniformType = false;
                    }
                    if (classInfo != null) {
                        uniformClassId = classId(classInfo);
                    }
                    type = recordType;
                }
            } else {
                classObjectSize += (long) record.getShallowSize();
                classObjectCount++;
            }
            if (uniformAllocationSpot) {
                // An allocation spot id of 0 counts as unset. So spots 0, 7, 7 stay uniform, but 7
                // followed by 0 breaks uniformity.
                if (allocationSpotId != 0L && record.getAllocationSpotId() != allocationSpotId) {
                    uniformAllocationSpot = false;
                }
                allocationSpotId = record.getAllocationSpotId();
            }
        }
    }

    public int getClassObjectCount() {
        return classObjectCount;
    }

    public int getInstanceCount() {
        return instanceCount;
    }

    public long getClassObjectSize() {
        return classObjectSize;
    }

    public long getInstanceSize() {
        return instanceSize;
    }

    /**
     * Returns the internal id only when exactly one class was seen and its name does not start
     * with '[', which marks an array class; otherwise it returns 0.
     */
    public Long getSingleClassId() {
        if (classes.size() == 1) {
            ClassData classInfo = (ClassData) classes.iterator().next();
            if (classInfo != null && classInfo.getName().charAt(0) != '[') {
                return classId(classInfo);
            }
            return 0L;
        }
        return 0L;
    }

    public int getNonArrayClassCount() {
        int count = 0;
        for (ClassData classInfo : (Set<ClassData>) classes) {
            if (classInfo != null && classInfo.getName().charAt(0) != '[') {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the shared type and the last class id; if no instance was added, the type is null
     * and the class id is 0.
     */
    public HeapItemClass getUniformType() {
        if (uniformType) {
            return new HeapItemClass(type, Long.valueOf(uniformClassId));
        }
        return null;
    }

    public boolean hasUniformAllocationSpot() {
        return uniformAllocationSpot;
    }

    /**
     * Pages through the set in the requested order. The first call must pass restart as true,
     * because iterator is only assigned there or by a sort-order change. Later calls with restart
     * false continue from the previous cursor.
     */
    public List getObjects(boolean restart, int count, SortOrder sortOrder, boolean ascending) throws IOException {
        if (restart) {
            setSortOrder(sortOrder, ascending);
            iterator = getIterator();
        }
        List list = new ArrayList<>(count);
        while (list.size() < count && iterator.hasNext()) {
            list.add(snapshot.getHeapItem((int) iterator.next()));
        }
        return list;
    }

    /**
     * Re-sorts only when the order or direction changes, and then starts a fresh cursor.
     */
    private void setSortOrder(SortOrder sortOrder, boolean ascending) throws IOException {
        if (this.sortOrder != sortOrder || this.ascending != ascending) {
            this.sortOrder = sortOrder;
            this.ascending = ascending;
            sort();
            iterator = getIterator();
        }
    }

    /**
     * The index is a position in the current sort order, and ids must already be a LongList.
     */
    public HeapItemDump getObject(int index, SortOrder sortOrder, boolean ascending) throws IOException {
        setSortOrder(sortOrder, ascending);
        int objectId = (int) ((LongList) ids).get(index);
        return snapshot.getHeapItem(objectId);
    }

    @Override
    public void release() {
        if (ids instanceof Releasable) {
            ((Releasable) ids).release();
        }
    }

    public int getTimedCount() {
        return timedCount;
    }

    public int getUntimedCount() {
        return untimedCount;
    }

    public int getMaxAllocationTime() {
        return maxAllocationTime;
    }

    public int getMinAllocationTime() {
        return minAllocationTime;
    }

    /**
     * UNSORTED keeps insertion order. Otherwise ids is copied into two in-memory lists, because
     * mergeSort alternates between them. The result moves to a new paged list, and the old
     * collection is released.
     */
    public void sort() throws IOException {
        if (sortOrder == SortOrder.UNSORTED) {
            return;
        }
        LongList sorted = IdSetFactory.createMemoryList(4);
        sorted.addAll(ids);
        LongList source = IdSetFactory.createMemoryList(4);
        source.addAll(ids);
        mergeSort(source, sorted, 0, sorted.size(), 0);
        LongList result = IdSetFactory.createList(new PagingSettings(4, PAGE_SIZE));
        result.addAll(sorted);
        release();
        ids = result;
        idSet = null;
    }

    // merge sort with insertion sort for short ranges; the result ends up in dest
    private void mergeSort(LongList src, LongList dest, int low, int high, int offset) throws IOException {
        // Both lists must start with the same contents. Each level sorts the halves into src by
        // swapping roles, then merges them into dest. For example, length 10 splits into two
        // halves of 5, each insertion-sorted because 5 is below 7.
        int length = high - low;
        if (length < INSERTION_SORT_THRESHOLD) {
            for (int i = low; i < high; i++) {
                for (int j = i; j > low && compare(dest.get(j - 1), dest.get(j)) > 0; j--) {
                    swap(dest, j, j - 1);
                }
            }
            return;
        }
        int destLow = low;
        int destHigh = high;
        int srcLow = low + offset;
        int srcHigh = high + offset;
        // Addition binds before >>>, so this is the unsigned halving of the sum, which stays
        // correct even if the sum overflows int.
        int mid = srcLow + srcHigh >>> 1;
        mergeSort(dest, src, srcLow, mid, -offset);
        mergeSort(dest, src, mid, srcHigh, -offset);
        // If the last element of the left half is not greater than the first of the right half,
        // the halves are already in order and are copied instead of merged.
        if (compare(src.get(mid - 1), src.get(mid)) <= 0) {
            for (int i = 0; i < length; i++) {
                dest.set(destLow + i, src.get(srcLow + i));
            }
            return;
        }
        int p = srcLow;
        int q = mid;
        for (int i = destLow; i < destHigh; i++) {
            // The right element is taken only when the left half is used up or the left element is
            // strictly greater, so equal values keep their original order.
            if (q < srcHigh && (p >= mid || compare(src.get(p), src.get(q)) > 0)) {
                dest.set(i, src.get(q++));
            } else {
                dest.set(i, src.get(p++));
            }
        }
    }

    private int compare(long first, long second) throws IOException {
        // Maps the difference of the two sort values onto -1, 0 or 1.
        long difference = getSortValue((int) first) - getSortValue((int) second);
        if (difference == 0L) {
            return 0;
        }
        return difference > 0L ? 1 : -1;
    }

    private long getSortValue(int objectId) throws IOException {
        // Descending order is produced by negating the values, so compare always sorts ascending.
        // For example, shallow sizes 16 and 48 become -16 and -48 when descending, which puts 48
        // first.
        int sign = ascending ? 1 : -1;
        // Retained size comes from the object info; the other orders load the record. Any order
        // not handled here throws.
        if (sortOrder == SortOrder.RETAINED_SIZE) {
            return sign * snapshot.getObjectInfo(objectId).getRetainedSize();
        }
        ObjectRecord record = snapshot.getRecord(objectId);
        switch (sortOrder) {
            case SHALLOW_SIZE:
                return sign * record.getShallowSize();
            case ALLOCATION_TIME:
                return sign * record.getAllocationTime();
            default:
                throw new RuntimeException("sort order " + sortOrder + " not known.");
        }
    }

    private static void swap(LongList list, int first, int second) {
        long value = list.get(first);
        list.set(first, list.get(second));
        list.set(second, value);
    }

    /**
     * Returns an empty list when the snapshot has no dominator tree. For set 0 on an unfiltered
     * snapshot, it takes the dominator-tree roots in tree order. Otherwise it walks ids by
     * descending retained size and skips objects already retained by a listed object. Either way
     * it keeps at least 20 entries and then stops below totalSize / 500. For example, with a total
     * of 1,000,000 the threshold is 2000.
     */
    public List getLargestObjects(long totalSize) throws IOException {
        List list = new ArrayList<>();
        int count = 0;
        long lastSize = Long.MAX_VALUE;
        if (snapshot.getDominatorTree() != null) {
            if (id == 0 && !snapshot.isFiltered()) {
                int[] rootIds = snapshot.getDominatorTree().getChildren(-1);
                for (int i = 0; i < rootIds.length; i++) {
                    HeapItemDump object = snapshot.getHeapItem(rootIds[i], true);
                    // Only from the 21st root onward can a root smaller than the threshold end the
                    // list.
                    if (++count > 20 && object.getRetainedSize() < totalSize / 500L) {
                        return list;
                    }
                    list.add(object);
                }
                return list;
            }
            LongList sorted = IdSetFactory.createMemoryList(4);
            sorted.addAll(ids);
            LongList source = IdSetFactory.createMemoryList(4);
            source.addAll(ids);
            SortOrder sortOrder = this.sortOrder;
            boolean ascending = this.ascending;
            // getSortValue reads these fields, so they are switched for this sort and restored
            // afterwards, leaving ids and the caller's order untouched.
            this.sortOrder = SortOrder.RETAINED_SIZE;
            this.ascending = false;
            mergeSort(source, sorted, 0, sorted.size(), 0);
            this.sortOrder = sortOrder;
            this.ascending = ascending;
            IdSet added = new HashIdSet();
            LongIterator sortedIterator = sorted.iterator();
            while (sortedIterator.hasNext() && (count < 20 || lastSize > totalSize / 500L)) {
                int objectId = (int) sortedIterator.next();
                int dominator = snapshot.getDominatorTree().getDominator(objectId);
                int dominated = 0;
                // The dominator walk stops at a negative dominator, at a dominator seen before, or
                // at one already in the list.
                IdSet visited = new HashIdSet();
                // skip objects that are retained by an object already in the list
                while (dominated == 0 && dominator >= 0 && visited.add(dominator)) {
                    if (added.contains(dominator)) {
                        dominated = 1;
                        continue;
                    }
                    dominator = snapshot.getDominatorTree().getDominator(dominator);
                }
                if (dominated == 0) {
                    count++;
                    added.add(objectId);
                    HeapItemDump object = snapshot.getHeapItem(objectId, true);
                    list.add(object);
                    lastSize = object.getRetainedSize();
                }
            }
        }
        return list;
    }

    /**
     * Reports progress with -1, then sums the retained sizes over all ids; the result is cached in
     * deepSize.
     */
    public long getDeepSize() throws IOException {
        if (deepSize == 0L) {
            snapshot.reportProgress(ProgressStage.CALCULATING_DEEP_SIZE, -1);
            deepSize = new RetainedSizeCalculator(snapshot).sumRetainedSize(getIterator());
        }
        return deepSize;
    }

    public long getRetainedSize() throws IOException {
        // Computed once from the whole set and cached; readFields restores the cached value.
        if (retainedSize == 0L) {
            retainedSize = new RetainedSizeCalculator(snapshot).retainedSizeOf(this);
        }
        return retainedSize;
    }

    public long getTotalSize() {
        return instanceSize + classObjectSize;
    }

    public boolean isEmpty() {
        return instanceCount + classObjectCount == 0;
    }

    /**
     * The internal id of a class: the index of its class object in the snapshot.
     */
    private long classId(ClassData classInfo) {
        return snapshot.toInternalId(classInfo.getObjectId());
    }
}
