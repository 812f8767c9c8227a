package com.zendeno.core.heapdump;

import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.classdump.ClassDump;
import com.zendeno.core.classdump.FieldInfo;
import com.zendeno.core.classdump.HeapItemDump;
import com.zendeno.core.classdump.HeapStats;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.comm.ConnectionSettings;
import com.zendeno.core.comm.event.ProgressStage;
import com.zendeno.core.comm.internal.AgentConnection;
import com.zendeno.core.heap.DominatorTree;
import com.zendeno.core.heap.HeapObjectReader;
import com.zendeno.core.heap.HeapObjectRecord;
import com.zendeno.core.heap.IdTranslator;
import com.zendeno.core.heap.ObjectHandler;
import com.zendeno.core.heap.ObjectRecord;
import com.zendeno.core.heap.ObjectSet;
import com.zendeno.core.heap.ObjectVisitor;
import com.zendeno.core.heap.info.ObjectInfo;
import com.zendeno.core.heapquery.ReferenceCallback;
import com.zendeno.core.objectset.buffer.RandomAccessBuffer;
import com.zendeno.core.util.collections.LongIterator;
import com.zendeno.core.util.collections.map.ObjectIndex;
import com.zendeno.core.util.collections.map.ObjectIndexImpl;
import com.zendeno.core.util.collections.sets.IdSet;
import com.zendeno.core.util.stream.PacketWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reader of one agent heap dump and the analysis over it. The subclasses parse the file format;
 * this class scans the records once (read), numbers the objects 0..getObjectCount()-1 in file
 * order, and keeps the offsets, the references, the GC roots and the object sets.
 * <p>
 * An index is the dense object number, an id the object id as the dump has it. While the records
 * are scanned the ids are not numbered yet, so toInternalId and toExternalId leave ids unchanged
 * and the class table is the agent's (keyed by class id). After the scan they map id and index,
 * and the class registry is keyed by the index of each class object. A class without a class
 * object gets a key below -2. -1 stands for null and -2 marks a GC root in referrer lists.
 */
public abstract class HeapReader implements IdTranslator {
  public static boolean debug = false;
  /** Slot value of an object static field whose value block could not be read. */
  public static final Long PLACEHOLDER = Long.valueOf(-1L);

  protected RandomAccessBuffer stream;
  protected AgentConnection connection;
  protected boolean compressedOops, compressedClassPointers, extendedFlag, altFlag, loaded, hasFlagByte, hasAltFlag;
  protected long rootId;
  /** The class to use for the items of each special value type (arrays, java.lang.Class). */
  protected Map classesByType = new HashMap();
  protected final TypeIndex typeIndex = new TypeIndex();
  protected final HeapIndex heapIndex = new HeapIndex();
  /** Index of the class object of java.lang.Class, -1 when the dump has none. */
  protected int classIndex = -1;

  /**
   * May be null; then the version and class table come from the connection.
   */
  private final DumpOptions sourceOptions;
  private final HeapObjectReader recordReaders;
  private final File heapDir;
  private ObjectIndex classTable;
  private boolean omitsPrimitives;
  private boolean indexed;

  // per object, by index
  private int objectCount;
  /**
   * All per-object arrays start at 1024 and grow together in ScanSink.onOffset.
   */
  private long[] offsets = new long[1024];
  private long[] ids = new long[1024];
  private long[] classIds = new long[1024];
  private byte[] types = new byte[1024];
  private long[] recordOffsets = new long[1024];
  private long[] retainedSizes;
  private long[] marks;
  /**
   * Object id to index, filled in endScan; a repeated id keeps the later index.
   */
  private final Map<Long, Long> idMap = new HashMap<>();
  /**
   * Class ids that are not object ids: mapped to the class object's index, or to a key below -2
   * when there is none.
   */
  private final Map<Long, Long> classKeys = new HashMap<>();
  // outgoing references: those of object i are refStart[i]..refStart[i + 1]-1
  private int[] refStart = new int[1025];
  /**
   * Raw ids from the scan; endScan turns them into refTargets and drops them.
   */
  private long[] refIds = new long[4096];
  /**
   * Values >= 0 are object indexes; -1 means unknown and below -2 a class without an object, and
   * all passes skip negatives.
   */
  private int[] refTargets;
  private int[] refSlots = new int[4096];
  private final BitSet weakRefs = new BitSet();
  private int refCount;
  // incoming references, built from the outgoing ones
  private int[] referrerStart;
  private int[] referrers;
  private BitSet weakReferrers;
  private final BitSet rootObjects = new BitSet();
  private final List roots = new ArrayList();

  private File recordFile;
  private PacketWriter recordCounter;
  private CommOutputStream recordOut;
  private RandomAccessBuffer records;
  /**
   * Reused for every getRecord call, which hands out copies.
   */
  private final HeapObjectRecord recordReader = new HeapObjectRecord();

  private ObjectIndex classRegistry;
  private final Map classDumps = new LinkedHashMap();
  private final ObjectIndex classObjects = new ObjectIndexImpl();
  private ClassData javaLangClass;
  private DominatorTree dominatorTree;
  private final Map<Integer, ObjectSet> objectSets = new HashMap<>();
  /**
   * Ids start at 1 because getNode builds set 0 itself.
   */
  private int nextSetId = 1;
  private ObjectSet unreferencedObjects;

  protected HeapReader(File heapFile, AgentConnection connection, DumpOptions sourceOptions, int columnCount, HeapObjectReader recordReaders, ConnectionSettings settings, int bufferSize, File heapDir) throws IOException {
    this.connection = connection;
    this.sourceOptions = sourceOptions;
    this.recordReaders = recordReaders;
    this.heapDir = heapDir;
    // Explicit options win over the connection; with neither, classTable stays null and no class
    // is registered.
    if (sourceOptions != null && sourceOptions.getClassTable() != null) {
      classTable = sourceOptions.getClassTable();
    } else if (connection != null && connection.getClassList() != null) {
      classTable = connection.getClassList().getClassTable();
    }
    stream = RandomAccessBuffer.create(heapFile, true, this);
  }

  /**
   * Reads the dump: the header, one pass over the records, then the indexes of the analysis.
   * Returns false for an empty file.
   */
  public boolean read() throws IOException {
    if (!open()) {
      return false;
    }
    // Must follow open, since buildIndex needs the indexes endScan resolved.
    buildIndex();
    finish();
    return true;
  }

  /**
   * Reads the header and scans the records. The stream is left just after the record terminator.
   */
  protected boolean open() throws IOException {
    if (!readHeader()) {
      return false;
    }
    reportProgress(ProgressStage.SCANNING_HEAP_DUMP, 0);
    readRecords(new ScanSink(), new ScanVisitor());
    // endScan closes the record writer, so every record must be written before it.
    endScan();
    reportProgress(ProgressStage.SCANNING_HEAP_DUMP, -1);
    return true;
  }

  protected abstract boolean readHeader() throws IOException;

  public abstract void readRecords(RecordSink sink, ObjectVisitor visitor) throws IOException;

  protected abstract HeapReference newReference();

  /**
   * Fills classesByType from the class table: the synthetic array classes by their value type,
   * and java.lang.Class as CONCRETE_CLASS. The array types are indexed for their items.
   */
  protected void prepareRecords() {
    // Without a class table no type classes are indexed, and onRecord keeps each record's own
    // class id.
    if (classTable == null) {
      return;
    }
    for (Object o : classTable.values()) {
      ClassData classData = (ClassData) o;
      HeapValueType type = classData.getSpecialType();
      if (type != null) {
        classesByType.put(type, classData);
        // Object arrays stay out of the type index, so their records keep the class id they carry.
        if (type != HeapValueType.OBJECT_ARRAY) {
          typeIndex.indexClasses(classesByType, type);
        }
      } else if ("java.lang.Class".equals(classData.getName())) {
        classesByType.put(HeapValueType.CONCRETE_CLASS, classData);
      }
    }
  }

  /**
   * Reads the record at the current position into the reused reader instance of its kind.
   */
  protected HeapItemDump readRecord(ObjectVisitor visitor) throws IOException {
    return recordReaders.readObject(this, null, visitor, true);
  }

  protected void finish() throws IOException {
  }

  /** Loads primitive values the dump lacks; only readers with a live VM do this. */
  protected void loadPrimitiveData(HeapItemDump heapItem) {
  }

  protected void setIdSize(int idSize) {
    stream.setIdSize(idSize);
  }

  /**
   * Called once the header is read: with indexing, the compact record file is opened, which
   * getRecord reads later.
   */
  protected void setup(boolean indexing) throws IOException {
    // Scanning through open needs indexing true, since ScanSink and endScan use the record file
    // and writer without checking.
    if (indexing) {
      recordFile = File.createTempFile("heap", ".rec", heapDir);
      recordFile.deleteOnExit();
      // getCount is read as each record's start offset in this file.
      recordCounter = new PacketWriter(new BufferedOutputStream(new FileOutputStream(recordFile)));
      recordOut = new CommOutputStream(recordCounter);
      // The dump's id size must be set before setup, because it is copied here.
      recordOut.setIdSize(stream.getIdSize());
    }
  }

  /**
   * @param omitsPrimitives the records carry no primitive field values
   */
  protected void configure(boolean omitsPrimitives, boolean indexing) {
    this.omitsPrimitives = omitsPrimitives;
  }

  /** Size of the variable part of the header: the root id. */
  protected int getHeaderSize() {
    return stream.getIdSize();
  }

  /**
   * The format version is not in the file: it comes from the dump options, else from the
   * connection's protocol.
   */
  public int getVersion() {
    if (sourceOptions != null && sourceOptions.getVersion() > 0) {
      return sourceOptions.getVersion();
    }
    // Without a positive option version and without a connection, the fixed value 37 is used.
    return connection != null ? connection.getProtocolVersion() : 37;
  }

  public RandomAccessBuffer getStream() {
    return stream;
  }

  public AgentConnection getConnection() {
    return connection;
  }

  public boolean includesPrimitiveValues() {
    return !omitsPrimitives;
  }

  public boolean hasExtendedInfo() {
    return extendedFlag;
  }

  public boolean hasAllocationSpotIds() {
    return false;
  }

  public boolean hasAllocationTimes() {
    return false;
  }

  // ids

  /**
   * Object id (or class id) to index; 0 and unknown ids give -1. During the scan the id is
   * returned unchanged.
   */
  public long toInternalId(long id) {
    if (!indexed) {
      return id;
    }
    // An object id wins over a class key when an id is in both maps.
    Long index = idMap.get(id);
    if (index == null) {
      index = classKeys.get(id);
    }
    return index != null ? index : -1L;
  }

  public long toExternalId(long index) {
    if (!indexed || index == -1) {
      return index;
    }
    // Keys below -2 are found by a linear search; getValue() unboxes, so the comparison is by
    // value. A key not found is returned unchanged.
    if (index < -2) {
      for (Map.Entry<Long, Long> entry : classKeys.entrySet()) {
        if (entry.getValue() == index) {
          return entry.getKey();
        }
      }
      return index;
    }
    // index must be an object index 0..objectCount-1.
    return ids[(int) index];
  }

  public int getObjectCount() {
    return objectCount;
  }

  /** Index of the class object of the object at index, -1 if none. */
  public int getClassIndex(long index) {
    // The class id goes through toInternalId, so a class without a class object gives a key below
    // -2; callers test >= 0.
    return index >= 0 && index < objectCount ? (int) toInternalId(classIds[(int) index]) : -1;
  }

  // classes

  /** The class table: during the scan by class id, afterwards by index of the class object. */
  public ObjectIndex getClassRegistry() {
    return indexed ? classRegistry : classTable;
  }

  /** ClassData to the ClassDump of its class object, in index form. */
  public Map getClassDumps() {
    return classDumps;
  }

  /** Index to ClassDump, for class objects only. */
  public ObjectIndex getObjectIndex() {
    return classObjects;
  }

  public ClassData getJavaLangClass() {
    return javaLangClass;
  }

  // roots

  public List getRoots() {
    return roots;
  }

  public List getRecords() {
    return roots;
  }

  public void addRoot(HeapReference root) {
    roots.add(root);
    // A root that is not yet resolved is listed but not marked.
    if (root.getIndex() >= 0) {
      rootObjects.set(root.getIndex());
    }
  }

  // objects

  public ObjectInfo getObjectInfo(int index) {
    // Passes recordOffsets, the positions in the compact record file. retainedSizes and marks are
    // null before endScan.
    return new ObjectInfo(recordOffsets, retainedSizes, marks, index);
  }

  /**
   * A copy of the light header of one object, or null for -1.
   */
  public HeapObjectRecord getRecord(int index) throws IOException {
    // The copy keeps the result stable, since recordReader is overwritten by the next call.
    ObjectRecord record = recordReader.read(this, records, index);
    return record == null ? null : new HeapObjectRecord(recordReader);
  }

  public HeapItemDump getHeapItem(int index) throws IOException {
    return getHeapItem(index, true);
  }

  /**
   * A fresh copy of the object at index, with its id and references in index form. complete
   * also loads the primitive values that the dump lacks from the live VM.
   */
  public HeapItemDump getHeapItem(int index, boolean complete) throws IOException {
    if (index < 0 || index >= objectCount) {
      return null;
    }
    // The position is saved and restored, so this can run in the middle of another read of the
    // stream.
    long position = stream.getPosition();
    stream.seek(offsets[index]);
    // Cloned because readRecord returns a reused instance of its kind.
    HeapItemDump item = (HeapItemDump) readRecord(null).clone();
    if (item instanceof ClassDump) {
      ((ClassDump) item).updateToIndex(this);
    } else {
      item.setId(index);
      if (!item.isDataMissing() && (item.getType() == HeapValueType.INSTANCE_OF_CLASS || item.getType() == HeapValueType.OBJECT_ARRAY)) {
        ArrayList values = item.getReferences();
        List fields = item.getType() == HeapValueType.INSTANCE_OF_CLASS ? item.getClassInfo().getAllInstanceFields() : null;
        for (int i = 0; i < values.size(); i++) {
          // Arrays convert every Long; instances only those in object fields, so Long-valued
          // primitive fields stay as they are.
          if (values.get(i) instanceof Long && (fields == null || i < fields.size() && ((FieldInfo) fields.get(i)).isObjectType())) {
            values.set(i, Long.valueOf(toInternalId((Long) values.get(i))));
          }
        }
      }
    }
    stream.seek(position);
    // Zero while buildIndex runs, because computeDominators fills the sizes later.
    item.setRetainedSize(retainedSizes[index]);
    if (complete) {
      loadPrimitiveData(item);
    }
    return item;
  }

  /**
   * Calls handler.visitObject with the record of index and, if that returns true, visitReference
   * for each outgoing reference until one returns false. The slot is the field position among
   * getAllInstanceFields for instances, the element position for arrays, -1 for classes.
   */
  public void traverse(int index, ObjectHandler handler) throws IOException {
    if (!handler.visitObject(getRecord(index))) {
      return;
    }
    for (int i = refStart[index]; i < refStart[index + 1]; i++) {
      // Targets that are not objects in the dump are skipped and not passed to the handler.
      if (refTargets[i] >= 0 && !handler.visitReference(refTargets[i], refSlots[i], weakRefs.get(i))) {
        return;
      }
    }
  }

  /**
   * Indexes of the objects that reference index, each once. With withRootMarker, a GC root
   * starts with -2.
   */
  public LongIterator getReferrers(int index, boolean includeWeak, boolean withRootMarker) {
    // One extra slot for the -2 root marker.
    final long[] result = new long[referrerStart[index + 1] - referrerStart[index] + 1];
    int n = 0;
    if (withRootMarker && rootObjects.get(index)) {
      result[n++] = -2;
    }
    int last = -1;
    for (int i = referrerStart[index]; i < referrerStart[index + 1]; i++) {
      // Each target's referrers are sorted by source, so skipping a repeat of the last one leaves
      // every source once.
      if ((includeWeak || !weakReferrers.get(i)) && referrers[i] != last) {
        last = referrers[i];
        result[n++] = last;
      }
    }
    final int size = n;
    return new LongIterator() {
      private int position;

      public boolean hasNext() {
        return position < size;
      }

      public long next() {
        return result[position++];
      }
    };
  }

  /**
   * Adds a ReferenceKey for each reference from the object at fromIndex to the one at toIndex.
   */
  public void findReferences(Collection out, int fromIndex, int toIndex) throws IOException {
    // Not complete: references need no primitive values from the live VM.
    HeapItemDump holder = getHeapItem(fromIndex, false);
    if (holder != null) {
      holder.addReferencesTo(toIndex, out);
    }
  }

  /**
   * Reports the keys (isKey true) and values of a JDK map, or the elements of a JDK collection
   * (isKey false), for the object at index when its class or a superclass is one of them; other
   * objects report nothing. A null entry is -1, left out with skipNulls. Where VM versions
   * differ, the field that the dump's class holds is read.
   */
  public void visitEntries(int index, boolean skipNulls, final ReferenceCallback callback) throws IOException {
    HeapObjectRecord record = getRecord(index);
    ClassData type = record != null && record.getType() == HeapValueType.INSTANCE_OF_CLASS ? record.getClassInfo() : null;
    // Climbs to the nearest collection class, so a subclass is read through that class's fields.
    while (type != null && !type.isCollectionClass()) {
      type = type.getSuperclass();
    }
    if (type == null) {
      return;
    }
    String name = type.getName();
    boolean list = name.equals("java.util.ArrayList") || name.equals("java.util.Vector");
    // the list's size is a primitive field, which only a complete item holds
    HeapItemDump item = getHeapItem(index, list);
    if (list) {
      // A null or missing elementData gives -1, for which getHeapItem returns null and nothing is
      // reported.
      HeapItemDump array = getHeapItem((int) field(item, type, "elementData"), false);
      Object size = fieldValue(item, type, "size", "elementCount");
      // Stops at the smaller of size and array length; a missing or non-numeric size reports
      // nothing.
      for (int i = 0; array != null && size instanceof Number && i < ((Number) size).intValue() && i < array.getReferences().size(); i++) {
        report((Long) array.getReferences().get(i), false, skipNulls, callback);
      }
    } else if (name.equals("java.util.LinkedList")) {
      // field gives -1 at the end of the chain, and getHeapItem(-1) returns null, which ends the
      // walk.
      for (HeapItemDump node = getHeapItem((int) field(item, type, "first"), false); node != null; node = getHeapItem((int) field(node, null, "next"), false)) {
        report(field(node, null, "item"), false, skipNulls, callback);
      }
    } else if (!type.isMapClass()) {
      // the sets: the keys of their map
      visitEntries((int) field(item, type, "map", "m"), skipNulls, new ReferenceCallback() {
        public void onReference(long id, boolean isKey) throws IOException {
          if (isKey) {
            callback.onReference(id, false);
          }
        }
      });
    } else if (name.equals("java.util.TreeMap")) {
      visitTree(getHeapItem((int) field(item, type, "root"), false), skipNulls, callback);
    } else {
      // When Properties has a map field, that map's table is read instead of its own.
      long map = name.equals("java.util.Properties") ? field(item, type, "map") : -1;
      if (map != -1) {
        item = getHeapItem((int) map, false);
        type = item.getClassInfo();
      }
      HeapItemDump table = getHeapItem((int) field(item, type, "table"), false);
      for (int i = 0; table != null && i < table.getReferences().size(); i++) {
        // Empty buckets hold -1 and give a null node; each chain is followed through next.
        for (HeapItemDump node = getHeapItem(((Long) table.getReferences().get(i)).intValue(), false); node != null; node = getHeapItem((int) field(node, null, "next"), false)) {
          // The first of these names that the node declares is read, so entries holding the key as
          // referent are covered too.
          report(field(node, null, "key", "referent"), true, skipNulls, callback);
          report(field(node, null, "value", "val"), false, skipNulls, callback);
        }
      }
    }
  }

  private void visitTree(HeapItemDump node, boolean skipNulls, ReferenceCallback callback) throws IOException {
    if (node != null) {
      report(field(node, null, "key"), true, skipNulls, callback);
      report(field(node, null, "value"), false, skipNulls, callback);
      visitTree(getHeapItem((int) field(node, null, "left"), false), skipNulls, callback);
      visitTree(getHeapItem((int) field(node, null, "right"), false), skipNulls, callback);
    }
  }

  private static void report(long target, boolean isKey, boolean skipNulls, ReferenceCallback callback) throws IOException {
    // -1 is null and is dropped only with skipNulls.
    if (target != -1 || !skipNulls) {
      callback.onReference(target, isKey);
    }
  }

  /**
   * The value of the first of names that type (the item's class when null) or a superclass of
   * it declares; null when the class has none of them.
   */
  private static Object fieldValue(HeapItemDump item, ClassData type, String... names) {
    List all = item.getClassInfo().getAllInstanceFields();
    List fields = type != null ? type.getAllInstanceFields() : all;
    for (String name : names) {
      for (int i = 0; i < fields.size(); i++) {
        if (((FieldInfo) fields.get(i)).getName().equals(name)) {
          // type's fields are taken as the last of the item's fields, e.g. 5 fields in all and 3
          // in type put type's field 0 at value 2.
          return item.getReferences().get(all.size() - fields.size() + i);
        }
      }
    }
    return null;
  }

  /** The object index in a reference field, as fieldValue finds it; -1 for null or none. */
  private static long field(HeapItemDump item, ClassData type, String... names) {
    Object value = fieldValue(item, type, names);
    // Anything that is not a Long, null included, gives -1.
    return value instanceof Long ? (Long) value : -1;
  }

  public DominatorTree getDominatorTree() {
    return dominatorTree;
  }

  // object sets

  /** The registered set with this id; set 0 holds every object. */
  public ObjectSet getNode(int setId) throws IOException {
    ObjectSet set = objectSets.get(setId);
    // Set 0 is built from every object on first request and then kept; other unknown ids give
    // null.
    if (set == null && setId == 0) {
      set = ObjectSet.create(0, false, this);
      for (int i = 0; i < objectCount; i++) {
        set.add(getRecord(i), i);
      }
      objectSets.put(0, set);
    }
    return set;
  }

  /** A new empty set with a fresh id; inMemory keeps the ids in a hash set. */
  public ObjectSet createNode(boolean inMemory) {
    ObjectSet set = ObjectSet.create(nextSetId++, inMemory, this);
    objectSets.put(set.getId(), set);
    return set;
  }

  /** A new set with the storage kind of template, with its objects when copyIds is set. */
  public ObjectSet copyNode(ObjectSet template, boolean copyIds) throws IOException {
    // A template backed by an IdSet gives an in-memory copy.
    ObjectSet set = createNode(template.getIds() instanceof IdSet);
    if (copyIds) {
      for (LongIterator it = template.getIterator(); it.hasNext(); ) {
        int index = (int) it.next();
        set.add(getRecord(index), index);
      }
    }
    return set;
  }

  /** The objects found unreachable by the reachability pass. */
  public ObjectSet getUnreferencedObjects() {
    if (unreferencedObjects == null) {
      unreferencedObjects = createNode(false);
    }
    return unreferencedObjects;
  }

  /** Set 0 no longer holds every object. */
  public boolean isFiltered() throws IOException {
    // Builds set 0 if it does not exist yet.
    return getNode(0).getSize() != objectCount;
  }

  /**
   * Whether a reached object belongs to the heap that the new set 0 keeps.
   */
  public boolean isRetained(ObjectRecord record, int index, boolean strong, boolean reachable) throws IOException {
    return !isFiltered() || getNode(0).contains(index);
  }

  /**
   * Counts a live object into the statistics of its class (class objects under java.lang.Class).
   */
  public void updateRetained(ObjectRecord record, int index, boolean unreferenced) {
    ClassData classData = record.getType() == HeapValueType.CONCRETE_CLASS ? javaLangClass : record.getClassInfo();
    if (!unreferenced && classData != null && classData.getFieldValues() != null) {
      classData.getFieldValues().addInstance(record.getShallowSize());
    }
  }

  /**
   * Adds to target every object of set 0 whose type and class id match one of stats, reporting
   * progress from progressFrom over progressSteps.
   */
  public void computeStats(ObjectSet target, List stats, int unused, boolean fromSetZero, int progressFrom, int progressSteps) throws IOException {
    // Class ids are grouped by value type, so each object needs one lookup by its type.
    Map<HeapValueType, List<Long>> wanted = new HashMap<>();
    for (Object o : stats) {
      HeapStats s = (HeapStats) o;
      List<Long> classes = wanted.get(s.getType());
      if (classes == null) {
        classes = new ArrayList<>();
        wanted.put(s.getType(), classes);
      }
      classes.add(s.getClassId());
    }
    ObjectSet all = getNode(0);
    int done = 0;
    for (LongIterator it = all.getIterator(); it.hasNext(); done++) {
      int index = (int) it.next();
      List<Long> classes = wanted.get(HeapValueType.fromCode(types[index]));
      // Matches the raw class id stored during the scan, not an index.
      if (classes != null && classes.contains(Long.valueOf(classIds[index]))) {
        target.add(getRecord(index), index);
      }
      if (done % 10000 == 0) {
        // The long cast keeps done * progressSteps from overflowing; e.g. 50000 of 200000 over 40
        // steps from 10 gives 20.
        reportProgress(ProgressStage.CREATING_DATA_SET, progressFrom + (long) done * progressSteps / Math.max(1, all.getSize()));
      }
    }
  }

  // progress

  /** Percent 0..100; -1 ends the stage. */
  public void reportProgress(ProgressStage stage, long percent) {
    if (connection != null) {
      connection.setState(stage, (int) percent, null);
    }
  }

  /** Throws CancelException when the user cancelled. */
  public void checkCanceled() {
    if (connection != null) {
      connection.checkCancelled();
    }
  }

  // scanning

  /**
   * Numbers the ids, switches to index form, builds the class registry and resolves the
   * references and the roots. Does not move the stream.
   */
  private void endScan() throws IOException {
    // Closes the last object's reference range, which no later onOffset call does.
    refStart[objectCount] = refCount;
    recordOut.close();
    for (int i = 0; i < objectCount; i++) {
      // Indexes follow file order.
      idMap.put(ids[i], (long) i);
    }
    // From here on toInternalId maps ids, so the lookups below return indexes.
    indexed = true;
    classRegistry = new ObjectIndexImpl();
    for (int i = 0; i < objectCount; i++) {
      if (types[i] == HeapValueType.CONCRETE_CLASS.getCode()) {
        // A class id that is not an object id is keyed by its class object's index.
        if (!idMap.containsKey(classIds[i])) {
          classKeys.put(classIds[i], (long) i);
        }
        registerClass(toInternalId(classIds[i]), classIds[i]);
      }
    }
    if (classTable != null) {
      for (Object o : classTable.values()) {
        long id = ((ClassData) o).getObjectId();
        if (toInternalId(id) == -1) {
          // Keys stay below -2 and distinct because classKeys grows with each put, e.g. with 2
          // entries already the next key is -5.
          classKeys.put(id, (long) (-3 - classKeys.size()));
          registerClass(toInternalId(id), id);
        }
      }
    }
    if (javaLangClass != null) {
      // May be below -2 when java.lang.Class has no class object.
      classIndex = (int) toInternalId(javaLangClass.getObjectId());
    }
    refTargets = new int[refCount];
    for (int i = 0; i < refCount; i++) {
      refTargets[i] = (int) toInternalId(refIds[i]);
    }
    refIds = null;
    for (Object o : roots) {
      HeapReference root = (HeapReference) o;
      // Only roots the reader left unresolved are mapped.
      if (root.getObject() == null) {
        root.setObject(Long.valueOf(toInternalId(root.getObjectId())));
      }
    }
    // The compact records become readable here, so getRecord works only after endScan.
    records = RandomAccessBuffer.create(recordFile, true, this);
    records.setIdSize(stream.getIdSize());
    retainedSizes = new long[objectCount];
    marks = new long[objectCount];
  }

  private void registerClass(long key, long classId) {
    // A class missing from the class table is not registered.
    ClassData classData = classTable != null ? (ClassData) classTable.get(classId) : null;
    if (classData != null) {
      classRegistry.put(key, classData);
      if ("java.lang.Class".equals(classData.getName())) {
        javaLangClass = classData;
      }
    }
  }

  /**
   * After the roots are final: the referrer index, the class dumps and the dominator tree.
   */
  private void buildIndex() throws IOException {
    // ScanSink adds roots without marking them, so they are marked here once endScan has resolved
    // them.
    for (Object o : roots) {
      int index = ((HeapReference) o).getIndex();
      if (index >= 0) {
        rootObjects.set(index);
      }
    }
    referrerStart = new int[objectCount + 1];
    for (int i = 0; i < refCount; i++) {
      if (refTargets[i] >= 0) {
        // Counts are shifted by one; e.g. counts 0,2,1 for 3 objects become starts 0,0,2,3 after
        // the prefix sum.
        referrerStart[refTargets[i] + 1]++;
      }
    }
    for (int i = 0; i < objectCount; i++) {
      referrerStart[i + 1] += referrerStart[i];
    }
    referrers = new int[referrerStart[objectCount]];
    weakReferrers = new BitSet();
    int[] fill = Arrays.copyOf(referrerStart, objectCount);
    // Sources are taken in ascending order, so each target's referrers come out sorted, as
    // getReferrers expects.
    for (int source = 0; source < objectCount; source++) {
      for (int i = refStart[source]; i < refStart[source + 1]; i++) {
        int target = refTargets[i];
        if (target >= 0) {
          // The weak bit is set at the same slot before fill advances.
          weakReferrers.set(fill[target], weakRefs.get(i));
          referrers[fill[target]++] = source;
        }
      }
    }
    for (int i = 0; i < objectCount; i++) {
      if (types[i] == HeapValueType.CONCRETE_CLASS.getCode()) {
        // Built before the dominators, so these dumps carry a retained size of 0.
        ClassDump dump = (ClassDump) getHeapItem(i, false);
        if (dump.getClassInfo() != null) {
          classDumps.put(dump.getClassInfo(), dump);
        }
        classObjects.put(i, dump);
      }
    }
    reportProgress(ProgressStage.CALCULATING_RETAINED_SIZES, 0);
    computeDominators();
    reportProgress(ProgressStage.CALCULATING_RETAINED_SIZES, -1);
  }

  /**
   * The graph of the dominator tree: the strong references, and from each instance or array to
   * its class object. Fills the retained sizes.
   */
  private void computeDominators() throws IOException {
    int[] start = new int[objectCount + 1];
    // Room for every reference plus one class edge per object.
    int[] targets = new int[refCount + objectCount];
    int n = 0;
    long[] sizes = new long[objectCount];
    for (int i = 0; i < objectCount; i++) {
      start[i] = n;
      for (int r = refStart[i]; r < refStart[i + 1]; r++) {
        // Weak references and targets that are not objects do not hold objects in the tree.
        if (refTargets[r] >= 0 && !weakRefs.get(r)) {
          targets[n++] = refTargets[r];
        }
      }
      int classObject = getClassIndex(i);
      // Instances and arrays get an edge to their class object; class objects get none.
      if (types[i] != HeapValueType.CONCRETE_CLASS.getCode() && classObject >= 0) {
        targets[n++] = classObject;
      }
      sizes[i] = getRecord(i).getShallowSize();
    }
    start[objectCount] = n;
    int[] rootIndexes = new int[rootObjects.cardinality()];
    for (int i = rootObjects.nextSetBit(0), r = 0; i >= 0; i = rootObjects.nextSetBit(i + 1)) {
      rootIndexes[r++] = i;
    }
    dominatorTree = new DominatorTree(objectCount, start, targets, rootIndexes, sizes, retainedSizes);
  }

  /**
   * Records offsets, ids, classes and roots, and writes one compact record per object.
   */
  private class ScanSink implements RecordSink {
    public void onOffset(long offset) {
      // All per-object arrays double together; refStart keeps its one extra slot.
      if (objectCount == offsets.length) {
        int size = objectCount * 2;
        offsets = Arrays.copyOf(offsets, size);
        ids = Arrays.copyOf(ids, size);
        classIds = Arrays.copyOf(classIds, size);
        types = Arrays.copyOf(types, size);
        recordOffsets = Arrays.copyOf(recordOffsets, size);
        refStart = Arrays.copyOf(refStart, size + 1);
      }
      offsets[objectCount] = offset;
      // This object's references start at the current count; ScanVisitor adds them before onRecord
      // writes them.
      refStart[objectCount] = refCount;
    }

    public void onRecord(HeapItemDump item, boolean reread) {
      HeapValueType type = item.getType();
      // A record with no class id gets 0.
      long classId = item.getClassId() != null ? item.getClassId() : 0L;
      // When the record's class is not known, the class for its value type is used if the type
      // index has one.
      if (type != HeapValueType.CONCRETE_CLASS && (classTable == null || classTable.get(classId) == null)) {
        ClassData classData = typeIndex.get(type);
        if (classData != null) {
          classId = classData.getObjectId();
        }
      }
      ids[objectCount] = item.getId();
      classIds[objectCount] = classId;
      types[objectCount] = (byte) type.getCode();
      try {
        recordOffsets[objectCount] = recordCounter.getCount();
        // Each compact record holds the light header, then the reference count and this object's
        // raw reference ids.
        HeapObjectRecord.write(item, recordOut, HeapReader.this, item.getId());
        recordOut.writeInt(refCount - refStart[objectCount]);
        for (int i = refStart[objectCount]; i < refCount; i++) {
          recordOut.writeId(refIds[i]);
        }
      } catch (IOException ex) {
        // onRecord declares no IOException, so it is rethrown unchecked.
        throw new UncheckedIOException(ex);
      }
      // Incremented only after the write, so objectCount indexes the current object throughout.
      objectCount++;
      // Progress every 100000 objects by file position; Math.max avoids dividing by zero.
      if (objectCount % 100000 == 0) {
        reportProgress(ProgressStage.SCANNING_HEAP_DUMP, stream.getPosition() * 100 / Math.max(1, stream.length()));
      }
    }

    public void onReference(HeapReference reference) {
      // Added without marking; buildIndex marks the roots.
      roots.add(reference);
    }
  }

  /**
   * Collects the outgoing references of the record being read. v1 readers give no slot: it is
   * counted here.
   */
  private class ScanVisitor implements ObjectVisitor {
    private final Map<ClassData, int[]> objectFields = new HashMap<>();
    private int position;

    public void visitObject(HeapItemDump item, int referenceCount) {
      position = 0;
    }

    public void visitReference(HeapItemDump item, long id, boolean weak, int slot) {
      // With no slot given, instances use the position-th object field, other non-class items the
      // position itself, and classes keep -1.
      if (slot == -1 && item.getType() == HeapValueType.INSTANCE_OF_CLASS) {
        int[] fields = objectFields.get(item.getClassInfo());
        if (fields == null) {
          fields = objectFieldSlots(item.getClassInfo());
          objectFields.put(item.getClassInfo(), fields);
        }
        // E.g. fields (int a, Object b, Object c) give slots {1, 2}; references past the object
        // fields get -1.
        slot = position < fields.length ? fields[position] : -1;
      } else if (slot == -1 && item.getType() != HeapValueType.CONCRETE_CLASS) {
        slot = position;
      }
      // Counted before the null check, so null references still advance the slot.
      position++;
      // Null (0) and the placeholder of an unreadable static value are not stored.
      if (id == 0 || PLACEHOLDER.longValue() == id) {
        return;
      }
      if (refCount == refIds.length) {
        // refIds and refSlots grow together; the BitSet grows by itself.
        refIds = Arrays.copyOf(refIds, refCount * 2);
        refSlots = Arrays.copyOf(refSlots, refCount * 2);
      }
      refIds[refCount] = id;
      refSlots[refCount] = slot;
      weakRefs.set(refCount, weak);
      refCount++;
    }
  }

  /**
   * Positions of the object fields among all instance fields, e.g. (int, Object, long, Object)
   * gives {1, 3}.
   */
  private static int[] objectFieldSlots(ClassData classData) {
    List fields = classData.getAllInstanceFields();
    int[] slots = new int[fields.size()];
    int n = 0;
    for (int i = 0; i < fields.size(); i++) {
      if (((FieldInfo) fields.get(i)).isObjectType()) {
        slots[n++] = i;
      }
    }
    return Arrays.copyOf(slots, n);
  }

  /** The class to use for the items of a value type whose record names no known class. */
  protected static class TypeIndex {
    private final Map<HeapValueType, ClassData> classes = new HashMap<>();

    public void indexClasses(Map classesByType, HeapValueType type) {
      ClassData classData = (ClassData) classesByType.get(type);
      if (classData != null) {
        classes.put(type, classData);
      }
    }

    public ClassData get(HeapValueType type) {
      return classes.get(type);
    }
  }

  /** Index to the object id the agent knows. */
  protected class HeapIndex {
    /**
     * Goes through toExternalId, so before endScan the value passes through unchanged.
     */
    public long lookup(long index) {
      return toExternalId(index);
    }
  }
}
