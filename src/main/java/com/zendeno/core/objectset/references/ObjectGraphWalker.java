/*
 * Answers reference queries over a loaded heap by walking object references and routing each one
 * to a visitor. visitEntry is the central dispatcher: it turns an instance, an object array or a
 * class into ReferenceKey reports built in the shared builder, and the chosen visitor decides what
 * to keep. Incoming queries start from each target's referrers, while outgoing ones start from the
 * targets themselves. Optional path elements then follow references onward, one step at a time,
 * through reader. Progress is reported as a percentage split across these phases.
 */
package com.zendeno.core.objectset.references;

import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.classdump.ClassDump;
import com.zendeno.core.classdump.EntryKind;
import com.zendeno.core.classdump.FieldInfo;
import com.zendeno.core.classdump.HeapItemDump;
import com.zendeno.core.classdump.HeapStats;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.classdump.ReferenceKey;
import com.zendeno.core.classdump.IntRecord;
import com.zendeno.core.classdump.ObjectIdRef;
import com.zendeno.core.classdump.ReferenceEntry;
import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.classdump.ReferenceLocator;
import com.zendeno.core.comm.data.ProfilingData;
import com.zendeno.core.comm.data.ReferenceResponse;
import com.zendeno.core.comm.event.ProgressStage;
import com.zendeno.core.comm.request.ReferenceDirection;
import com.zendeno.core.comm.message.BaseFlagMessage;
import com.zendeno.core.comm.message.ListingMessage;
import com.zendeno.core.comm.message.ReferenceMode;
import com.zendeno.core.comm.message.ReferenceQueryRequest;
import com.zendeno.core.heap.HeapObjectRecord;
import com.zendeno.core.heap.ObjectSet;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.heapdump.HeapReference;
import com.zendeno.core.heapquery.ObjectIdConsumer;
import com.zendeno.core.heapquery.ReferenceVisitor;
import com.zendeno.core.util.collections.IdCollection;
import com.zendeno.core.util.collections.LongIterator;
import com.zendeno.core.util.collections.sets.HashIdSet;
import com.zendeno.core.util.collections.sets.IdSet;
import com.zendeno.core.util.factory.IdSetFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the references of heap objects into reference entries and object sets.
 */
@SuppressWarnings("ObjectAllocationInLoop")
public class ObjectGraphWalker {
  /**
   * Follows the references selected by one locator from a given object; it is used only for the
   * path steps.
   */
  private ReferenceVisitor reader;
  HeapReader source;
  /**
   * One mutable key that every update call rewrites; anything kept beyond one accept call must be
   * copied, as lookupEntry does.
   */
  ReferenceKey builder = new ReferenceKey();

  public ObjectGraphWalker(HeapReader source) {
    this.source = source;
    this.reader = new ReferenceVisitor(source);
  }

  /**
   * Get-or-create: a locator seen for the first time gets a fresh entry built from its kind, class
   * id, index and thread id.
   */
  protected static ReferenceEntry lookupEntry(ReferenceLocator key, Map map) {
    ReferenceEntry entry = (ReferenceEntry) map.get(key);
    if (entry == null) {
      entry = new ReferenceEntry(key.getKind(), key.getClassId(), key.getIndex(), key.getThreadId());
      // The map keeps a copy because callers reuse their locator; buildReferenceResponse sets the
      // same ReferenceLocator for every root.
      map.put(new ReferenceLocator().copyOf(key), entry);
    }
    return entry;
  }

  private void visitEntry(KeyedVisitor visitor, HeapObjectRecord visit) throws IOException {
    // Value types other than instances, object arrays and classes match no case and report
    // nothing.
    int index = (int) visit.getIndex();
    HeapItemDump item = source.getHeapItem(index, false);
    switch (item.getValueType()) {
      case INSTANCE_OF_CLASS:
        ClassData classData = item.getClassInfo();
        source.traverse(index, new InstanceFieldVisitor(this, visitor, classData, item));
        break;
      case OBJECT_ARRAY:
        // A null value passes the value filters in SetCollector and HolderTracker, so array
        // content is reported once for any target rather than once per element.
        visitor.accept(builder.update(ReferenceKind.CLASS_ARRAY_CONTENT, Long.valueOf(0L), Long.valueOf(0L), 0, item), null);
        break;
      case CONCRETE_CLASS:
        collectClass(visitor, (ClassDump) item);
    }

  }

  private Map finishEntries(Map entries) {
    for (Object o : entries.values()) {
      ReferenceEntry entry = (ReferenceEntry) o;
      entry.finish();
    }
    return entries;
  }

  private void collectClass(KeyedVisitor base, ClassDump item) throws IOException {
    ClassData classData = item.getClassInfo();
    // staticRefs is read at the same index as staticFields; only object-typed fields are reported,
    // with their position i as the field index.
    ArrayList staticFields = classData.getStaticFields();
    ArrayList staticRefs = item.getReferences();

    int i;
    for (i = 0; i < staticFields.size(); ++i) {
      if (((FieldInfo) staticFields.get(i)).isObjectType()) {
        base.accept(builder.update(ReferenceKind.STATIC_FIELD, Long.valueOf(classData.getObjectId()), Long.valueOf(0L), i, item), (Long) staticRefs.get(i));
      }
    }

    ArrayList constants = item.getStaticRefs();

    IntRecord constant;
    for (i = 0; i < constants.size(); ++i) {
      constant = (IntRecord) constants.get(i);
      // Every constant is reported with field index 0, so all of a class's constants share one
      // locator.
      base.accept(builder.update(ReferenceKind.CONSTANT, Long.valueOf(classData.getObjectId()), Long.valueOf(0L), 0, item), constant.getId());
    }

    ArrayList interfaces = item.getInstanceRefs();

    int interfaceIndex;
    for (interfaceIndex = 0; interfaceIndex < interfaces.size(); ++interfaceIndex) {
      ObjectIdRef interfaceRef = (ObjectIdRef) interfaces.get(interfaceIndex);
      base.accept(builder.update(ReferenceKind.INTERFACES, Long.valueOf(classData.getObjectId()), Long.valueOf(0L), 0, item), interfaceRef.getId());
    }

    base.accept(builder.update(ReferenceKind.CLASS_LOADER, Long.valueOf(classData.getObjectId()), Long.valueOf(0L), 0, item), item.getClassLoaderRef().getId());
    // A superclass is reported only when its ClassDump is present in the heap's class dumps.
    if (classData.getSuperclass() != null) {
      ClassDump superDump = (ClassDump) source.getClassDumps().get(classData.getSuperclass());
      if (superDump != null) {
        base.accept(builder.update(ReferenceKind.SUPERCLASS, Long.valueOf(classData.getObjectId()), Long.valueOf(0L), 0, item), superDump.getId());
      }
    }

  }

  /**
   * Collects every outgoing reference of the set's objects and of its class objects into entries,
   * keyed by locator. Progress counts both groups: 90 objects and 10 classes give 100 steps, one
   * percent each.
   */
  public ProfilingData buildSnapshotResponse(BaseFlagMessage msg) throws IOException {
    ObjectSet set = source.getNode(msg.getId());
    Map entries = new HashMap();
    SnapshotCollector visitor = new SnapshotCollector(source, entries, msg.isDeep());
    Collection others = set.getClassObjects();
    int steps = set.getSize() + others.size();
    long count = 0;

    LongIterator it = set.getIterator();
    while (it.hasNext()) {
      int index = (int) it.next();
      source.reportProgress(ProgressStage.COLLECTING_DATA, (count += 1) * 100 / steps);
      visitEntry(visitor, source.getRecord(index));
    }

    for (Object o : others) {
      ClassData data = (ClassData) o;
      // Class objects with no name, or named java.lang.Class, are not collected.
      if (data != null && data.getName() != null && !data.getName().equals("java.lang.Class")) {
        ClassDump info = (ClassDump) source.getClassDumps().get(data);
        if (info != null) {
          source.reportProgress(ProgressStage.COLLECTING_DATA, (count += 1) * 100 / steps);
          collectClass(visitor, info);
        }
      }
    }

    return new ReferenceResponse(new ArrayList(finishEntries(entries).values()));
  }


  /**
   * Groups the incoming references of every object in the node by locator. Root references are
   * added afterwards, and the optional path is then followed forward from each entry's holders.
   */
  public ProfilingData buildReferenceResponse(ListingMessage msg) throws IOException {
    IdSet referrerSet = IdSetFactory.create(4);
    Map entries = new HashMap();
    ObjectSet refs = source.getNode(msg.getId());
    boolean simple = msg.isSorted();
    List path = simple ? Collections.emptyList() : msg.getItems();
    // Splits 100 percent evenly among the referrer pass and each path element; with 3 path
    // elements each phase gets 100 / 4 = 25.
    int fillSteps = 100 / (path.size() + 1);
    // When the message is sorted, the path is ignored and each referencing holder is added
    // straight to its entry.
    SetCollector visitor = simple ? new SetAddingCollector(source) : new ListCollector(source, !path.isEmpty());
    visitor.init(entries, msg.isDeep());
    int steps = refs.getSize();
    long progress = 0;
    for (LongIterator iter = refs.getIterator(); iter.hasNext(); ) {
      int index = (int) iter.next();
      // Restricts the visitor to references whose value is this target, so a holder's other fields
      // are ignored.
      visitor.setExpectedValue(index);
      source.reportProgress(ProgressStage.COLLECTING_DATA, (progress += 1) * fillSteps / steps);
      LongIterator refer = source.getReferrers(index, true, true);

      while (refer.hasNext()) {
        int referrer = (int) refer.next();
        // -2 is a marker value, not the index of a referring object
        if (referrer == -2L) {
          // The marker is remembered per target and later matched against source.getRoots() to
          // file root references.
          referrerSet.add(index);
        } else {
          visitEntry(visitor, source.getRecord(referrer));
        }
      }
    }

    ReferenceLocator key = new ReferenceLocator();

    for (Object o : source.getRoots()) {
      HeapReference entry = (HeapReference) o;
      int id = entry.getIndex();
      if (referrerSet.contains(id)) {
        // In sorted mode no record is loaded and null is added for the root.
        HeapObjectRecord visit = simple ? null : source.getRecord(id);
        // Root entries are keyed by the root kind alone, with zero class id, thread id and index.
        ReferenceEntry response = lookupEntry(key.set(entry.getKind(), Long.valueOf(0L), Long.valueOf(0L), 0), entries);
        response.add(EntryKind.SET, visit);
      }

    }

    if (!path.isEmpty()) {
      ObjectSet onlySet = source.getNode(msg.getLimit());
      // The path phase covers the remaining share; with fillSteps 25 and 3 elements, horizon is
      // 75, so reports run from 25 up to 100.
      int horizon = fillSteps * path.size();
      steps = entries.size() * path.size();
      progress = 0;
      for (Object o : entries.values()) {
        ReferenceEntry entry = (ReferenceEntry) o;

        for (int index = 0; index < path.size(); ++index) {
          // With 4 entries and 3 elements, steps is 12; the sixth report is 25 + 6 * 75 / 12 = 62.
          source.reportProgress(ProgressStage.COLLECTING_DATA, fillSteps + (progress += 1) * horizon / steps);
          ReferenceLocator element = (ReferenceLocator) path.get(index);
          // The ids are fetched before release, and the callbacks add the ids reached through
          // element back into the same entry, so each path element starts from the previous step's
          // result.
          IdCollection sets = entry.getIds();
          entry.release();
          if (sets != null) {
            ObjectIdConsumer callback;
            // Only the last step filters against the limit set; earlier steps keep every id they
            // reach.
            if (index == path.size() - 1) {
              callback = new MarkSetVisitor(this, onlySet, entry);
            } else {
              callback = new MarkVisitor(this, entry);
            }

            LongIterator set = sets.iterator();
            while (set.hasNext()) {
              reader.visitReferences((int) set.next(), element, callback);
            }
          }
        }
      }
    }
    finishEntries(entries);
    return new ReferenceResponse(new ArrayList(entries.values()));
  }


  /**
   * INCOMING finds holders of the requested objects, and any other direction collects what they
   * reference.
   */
  public ObjectSet buildHolderSet(ReferenceQueryRequest msg) throws IOException {
    if (msg.getKind() == ReferenceDirection.INCOMING) {
      return buildIncomingSet(msg);
    } else return buildOutgoingSet(msg);

  }

  /**
   * Builds the incoming result with collectSet, then, outside HOLDERS mode, follows the request's
   * path forward from those holders. In UNREFERENCED mode the result is finally inverted against
   * the original set.
   */
  private ObjectSet buildIncomingSet(ReferenceQueryRequest msg) throws IOException {
    List path = msg.getMode() == ReferenceMode.HOLDERS ? Collections.emptyList() : msg.getIds();
    ObjectSet original = source.getNode(msg.getDepth());
    boolean unreferenced = msg.getMode() == ReferenceMode.UNREFERENCED;
    // UNREFERENCED keeps the last 10 percent for complementOf. With 2 path elements, each phase
    // gets 90 / 3 = 30.
    int percent = (unreferenced ? 90 : 100) / (path.size() + 1);
    ObjectSet refs = collectSet(msg, percent);
    if (!path.isEmpty()) {
      // The ids are captured once, as the start of the path walk, before refs is replaced by its
      // copy, which receives the final results.
      refs.convertToList();
      IdCollection currentSet = refs.getIds();
      ObjectSet holderSet = source.copyNode(refs, true);
      refs = holderSet;
      IdSet[] cell = new IdSet[1];

      for (int fill = 0; fill < path.size(); ++fill) {
        // With percent 30 and 2 path elements, the reports are 30 and then 60.
        source.reportProgress(ProgressStage.COLLECTING_DATA, percent + fill * percent);
        ReferenceLocator element = (ReferenceLocator) path.get(fill);
        ObjectIdConsumer callback;
        if (fill == path.size() - 1) {
          // The last step keeps only reached ids that are members of the original set and adds
          // them to holderSet.
          callback = new CollectVisitor(this, original, holderSet);
        } else {
          // Each intermediate step starts a fresh set, which becomes the next step's input.
          cell[0] = IdSetFactory.create(4);
          callback = new HolderVisitor(this, cell);
        }

        LongIterator instancePointers = currentSet.iterator();
        while (instancePointers.hasNext()) {
          reader.visitReferences((int) instancePointers.next(), element, callback);
        }
        currentSet = cell[0];
      }

      cell[0] = null;
    }

    // UNREFERENCED returns the original objects that were not collected.
    return unreferenced ? complementOf(refs, original) : refs;
  }

  /**
   * Returns the members of set2 missing from set1; for example, set2 {1, 2, 3, 4} minus set1 {2,
   * 4} gives {1, 3}. set1 is released before returning.
   */
  private ObjectSet complementOf(ObjectSet set1, ObjectSet set2)
          throws IOException {
    set1.convertToList();
    int all = set2.getSize();
    long count = 0;
    ObjectSet complement = source.copyNode(set1, false);
    LongIterator iter = set2.getIterator();
    while (iter.hasNext()) {
      // Fills the last ten percent; halfway through set2 the report is 90 + 5 = 95.
      source.reportProgress(ProgressStage.CREATING_DATA_SET, 90 + (count += 1) * 10 / all);
      int id = (int) iter.next();
      if (!set1.contains(id)) {
        complement.add(source.getRecord(id), id);
      }
    }
    set1.release();
    return complement;
  }

  /**
   * Visits each object of the requested set, and the class dump of each of its class objects,
   * passing the request's entries to a NodeCollector that fills a new node.
   */
  private ObjectSet buildOutgoingSet(ReferenceQueryRequest msg) throws IOException {
    ObjectSet original = source.getNode(msg.getId());
    int steps = original.getSize() + original.getClassObjects().size();
    long count = 0;

    ObjectSet node = source.createNode(true);
    NodeCollector visitor = new NodeCollector(source, node, msg.getEntries());
    LongIterator iter = original.getIterator();
    while (iter.hasNext()) {
      source.reportProgress(ProgressStage.CREATING_DATA_SET, (count += 1) * 100 / steps);
      int id = (int) iter.next();
      visitEntry(visitor, source.getRecord(id));
    }
    for (Object o : original.getClassObjects()) {
      source.reportProgress(ProgressStage.CREATING_DATA_SET, (count += 1) * 100/ steps);
      ClassData data = (ClassData) o;
      ClassDump dump = (ClassDump) source.getClassDumps().get(data);
      if (dump != null) {
        // Class objects without a ClassDump still count toward progress but are not visited.
        visitEntry(visitor, source.getRecord((int) dump.getId()));
      }
    }

    return node;
  }

  /**
   * Scans every object of the requested set and feeds its referrers to a HolderTracker that fills
   * the result node. The referrer marker drives two optional extras: per-class instance stats in
   * HOLDERS mode with an INSTANCES entry, and root-kind matching in the other modes.
   */
  private ObjectSet collectSet(ReferenceQueryRequest msg, int fillSteps) throws IOException {
    ObjectSet original = source.getNode(msg.getId());

    Set selectedKinds = null;

    IdSet candidates = null;
    List instanceStats = null;
    for (Object o : msg.getEntries()) {
      ReferenceLocator key = (ReferenceLocator) o;
      // Invalid locators are skipped and select nothing.
      if (!key.isValid()) {
        continue;
      }
      if (msg.getMode() != ReferenceMode.HOLDERS) {
        // candidates and selectedKinds are created together, so the later null check on candidates
        // also covers selectedKinds.
        if (selectedKinds == null) {
          candidates = new HashIdSet();
          selectedKinds = new HashSet();
        }
        selectedKinds.add(key.getKind());
      } else if (key.getKind() == ReferenceKind.INSTANCES) {
        // Instance stats replace holder tracking for marked objects, and the scan stops at the
        // first INSTANCES entry.
        instanceStats = new ArrayList();
        fillSteps /= 2;  // progress fill will be called twice
        break;
      }
    }

    ObjectSet node = source.createNode(msg.getMode() != ReferenceMode.REFERENCED);
    HolderTracker tracker = new HolderTracker(source, msg.getMode() == ReferenceMode.HOLDERS, node, msg.getEntries());

    int steps = original.getSize();
    long progress = 0;
    for (LongIterator iter = original.getIterator(); iter.hasNext(); ) {
      source.reportProgress(ProgressStage.CREATING_DATA_SET, (progress += 1) * fillSteps / steps);
      int index = (int) iter.next();
      // The tracker must be reset per target, so that value matching and the found flag refer to
      // this object only.
      tracker.reset(index);
      boolean isGcRoot = false;
      LongIterator referrers = source.getReferrers(index, true, true);
      while (referrers.hasNext()) {
        int id = (int) referrers.next();
        if (id != -2L) {
          visitEntry(tracker, source.getRecord(id));
        } else {
          isGcRoot = true;
        }
      }

      // A marked object that is a class with class info adds a request for its instances' stats.
      if (isGcRoot) {
        if (instanceStats != null) {
          HeapObjectRecord visit = source.getRecord(index);
          if (visit.getType() == HeapValueType.CONCRETE_CLASS && visit.getClassInfo() != null) {
            instanceStats.add(new HeapStats(HeapValueType.INSTANCE_OF_CLASS, Long.valueOf(visit.getClassInfo().getObjectId())));
          }
        } else if (candidates != null) {
          // A marked object becomes a candidate only if no matching locator was found among its
          // referrers.
          if (!tracker.isFound())
            candidates.add(index);
        }
      }
    }
    if (candidates != null) {
      for (Object o : source.getRoots()) {
        HeapReference element = (HeapReference) o;
        int index = element.getIndex();
        // A candidate is added once, on the first root whose kind is selected; removing it stops
        // later roots for the same index from adding it again.
        if (selectedKinds.contains(element.getKind()) && candidates.contains(index)) {
          candidates.remove(index);
          node.add(source.getRecord(index), index);
        }
      }
    }
    if (instanceStats != null) {
      // Both halves use the halved fillSteps, so together they fill the share that was passed in;
      // for example, 100 becomes 50 each.
      source.computeStats(node,instanceStats,0,true, fillSteps, fillSteps);
    }
    return node;
  }

}
