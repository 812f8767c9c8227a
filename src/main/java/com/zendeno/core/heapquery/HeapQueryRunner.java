/*
 * Filters the objects of one heap node by a path of references and a match rule, and builds a new
 * node holding the objects that match. evaluate walks each visible object along the path with
 * resolveValue, and through the callbacks with expandPath, then hands the reached targets to
 * evaluateMatches in batches. Each batch is decided either locally, by null checks, field value
 * ranges or string contents, or partly by the connection. In the second case markMatches lets an
 * ObjectFilter accept targets locally and gathers the ids of the targets it skips, and queryHeap
 * sends those ids and adds the returned ids to the result. The matcher classes call back into
 * matchesInstanceField and readStringValue, and they read the package-private heapReader.
 */
package com.zendeno.core.heapquery;

import com.zendeno.core.heap.HeapObjectRecord;
import com.zendeno.core.heap.ObjectSet;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.classdump.ClassDump;
import com.zendeno.core.classdump.ClassId;
import com.zendeno.core.classdump.FieldInfo;
import com.zendeno.core.classdump.HeapItemDump;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.classdump.IntRecord;
import com.zendeno.core.classdump.ObjectIdRef;
import com.zendeno.core.classdump.ReferenceLocator;
import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.VmInterface;
import com.zendeno.core.comm.data.HeapDumpSetData;
import com.zendeno.core.comm.data.ObjectIdListResponse;
import com.zendeno.core.comm.event.ProgressStage;
import com.zendeno.core.comm.internal.AgentClient;
import com.zendeno.core.comm.message.ArgumentRecord;
import com.zendeno.core.comm.message.ClassBundle;
import com.zendeno.core.comm.message.EntryListMessage;
import com.zendeno.core.comm.message.FilterRule;
import com.zendeno.core.comm.message.ThreadRecord;
import com.zendeno.core.comm.request.MatchType;
import com.zendeno.core.comm.request.ObjectIdFlag;
import com.zendeno.core.util.collections.LongIterator;
import com.zendeno.core.util.collections.list.IntArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HeapQueryRunner {

    /**
     * Bounds on how many resolved targets are gathered before a batch is evaluated.
     */
    public static final int MAX_BATCH_SIZE = 10000;
    public static final int MIN_BATCH_SIZE = 200;

    /**
     * Package-private so the matcher and callback classes can read records and settings through
     * it.
     */
    HeapReader heapReader;
    /**
     * Reset by every evaluate call and set after the first ClassBundle.load, so only the first
     * batch of a call loads with false.
     */
    private boolean expressionEvaluated;

    public HeapQueryRunner(HeapReader reader) {
        heapReader = reader;
    }

    /**
     * Returns a HeapDumpSetData that wraps either the result node or the first error string
     * reported by the connection, and stops at that error.
     */
    public HeapDumpSetData evaluate(final FilterRule request) throws IOException {
        expressionEvaluated = false;

        // The flag marks the result node as built from an expression rule.
        final ObjectSet backRefResult = heapReader.createNode(request.getType() == MatchType.EXPRESSION);
        final ObjectSet visibleNodes = heapReader.getNode(request.getId());

        // Used only as a divisor inside the loop, which never runs on an empty node, so zero
        // causes no division.
        int count = visibleNodes.getSize();
        long counter = 0;

        /*
         * batch size is a tenth of the visible nodes, kept within the limits
         */
        int maxBatchSize = Math.min(Math.max(visibleNodes.getSize() / 10, MIN_BATCH_SIZE),
            MAX_BATCH_SIZE);

        // For example, 50,000 visible nodes give batches of 5,000 targets, 1,000 nodes give 100,
        // which is raised to 200, and 500,000 nodes give 50,000, which is capped at 10,000.
        List<IndexedSetEntry> candidateList = new ArrayList<IndexedSetEntry>(maxBatchSize);

        // Counts resolved targets rather than candidates, so one object reaching many targets can
        // fill a batch alone.
        int sum = 0;

        for(LongIterator it = visibleNodes.getIterator(); it.hasNext();) {
            // Percent done, for example the 250th of 1,000 nodes reports 25.
            heapReader.reportProgress(ProgressStage.CREATING_DATA_SET, (++counter) * 100 / count);

            int next = (int)it.next();
            IntArrayList field;

            // Objects whose path breaks on a null reference or reaches nothing are left out of
            // every batch.
            if((field = resolveValue(next, 0, request.getItems(), request.getType())) != null && field.size() > 0) {
                candidateList.add(new IndexedSetEntry(next, field));
                sum += field.size();
            }

            // evaluateMatches clears the list in its finally block, so only the counter needs
            // resetting here.
            if(sum >= maxBatchSize) {
                String error = evaluateMatches(candidateList, backRefResult, request);

                if(error != null) {
                    return new HeapDumpSetData(error);
                }

                sum = 0;
            }
        }

        // Flushes the remainder; an empty list is harmless because every branch then adds nothing
        // and sends nothing.
        String error = evaluateMatches(candidateList, backRefResult, request);

        if(error != null) {
            return new HeapDumpSetData(error);
        }

        return new HeapDumpSetData(backRefResult);
    }

    /**
     * Adds the owning objects of the matching candidates to backRefResult and returns null, or
     * returns the connection's error message. The candidate list is emptied on every exit.
     */
    private String evaluateMatches(List<IndexedSetEntry> candidates,
    ObjectSet backRefResult, final FilterRule rule) throws IOException {
        // The last path element names the field or reference being tested; it is null for an empty
        // path.
        ReferenceLocator element = rule.getItems().size() == 0
            ? null : rule.getItems().get(rule.getItems().size()-1);

        ReferenceKind lastKind = element == null ? null : element.getKind();

        try {
            if(rule.getType() == MatchType.EXPRESSION) {
                // Expressions are evaluated only through an agent connection not on JVMPI;
                // otherwise the batch yields no matches.
                if(heapReader.getConnection() instanceof AgentClient &&
                heapReader.getConnection().getVmInterface() != VmInterface.JVMPI) {
                    ClassBundle bundle = ClassBundle.load(rule.getFile(),
                        rule.getExpression(), rule.getSecondExpression(), expressionEvaluated);
                    expressionEvaluated = true;
                    markMatches(candidates, backRefResult, bundle, null);
                    return queryHeap(backRefResult, CommandType.HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION, bundle);
                }

                return null;
            }

            // Candidates are only listed with a non-empty target list, so every candidate here is
            // added.
            if(rule.getType() == MatchType.NON_NULL_REFERENCE) {
                for(IndexedSetEntry entry : candidates) {
                    if(entry.set.size() > 0) {
                        backRefResult.add(heapReader.getRecord(entry.index), entry.index);
                    }
                }

                return null;
            }

            // resolveValue keeps a -1 target only for this rule type, so one null target is enough
            // to match.
            if(rule.getType() == MatchType.NULL_REFERENCE) {
                for(IndexedSetEntry entry : candidates) {
                    boolean matches = false;

                    for(int i=0; i<entry.set.size() && !matches; i++) {
                        matches = entry.set.get(i) == -1;
                    }

                    if(matches) {
                        backRefResult.add(heapReader.getRecord(entry.index), entry.index);
                    }
                }

                return null;
            }

            // Beyond this branch only match-all rules remain; a non-match-all rule matches only
            // with a String value.
            if(!rule.isMatchAll()) {
                if(rule.getValue() instanceof String) {
                    ThreadRecord records = new ThreadRecord((String)rule.getValue(), rule.getType(), rule.isNegated());
                    markMatches(candidates, backRefResult, records, new StringValueMatcher(this, rule));
                    return queryHeap(backRefResult, CommandType.HEAP_DUMP_EVAL_TO_STRING, records);
                }

                return null;
            }

            // Instance fields are tested locally by ReferenceFieldMatcher where possible, and the
            // remaining ids are sent for a primitive comparison.
            if(rule.getType() == MatchType.PRIMITIVE_VALUE && lastKind == ReferenceKind.INSTANCE_FIELD) {
                ArgumentRecord arguments = new ArgumentRecord(rule.getValue(), rule.getSecondValue(), rule.getType(),
                    element.getClassId().longValue(), element.getFieldName());
                markMatches(candidates, backRefResult, arguments, new ReferenceFieldMatcher(this, rule));
                return queryHeap(backRefResult, CommandType.HEAP_DUMP_EVAL_PRIMITIVE, arguments);
            }

            // Here isMatchAll holds, so this runs for primitive rules whose last element is not an
            // instance field, and each target is checked as a class holding the static field.
            if(rule.getType() == MatchType.PRIMITIVE_VALUE || !rule.isMatchAll()) {
                for (IndexedSetEntry entry : candidates) {
                    boolean matches = false;

                    for (int i = 0; i < entry.set.size() && !matches; i++) {
                        int address = entry.set.get(i);
                        matches = matchesField(address, rule);
                    }

                    if (matches) {
                        backRefResult.add(heapReader.getRecord(entry.index), entry.index);
                    }
                }

                return null;
            }

            // The remaining rules compare array contents; the value must be a boxed array for
            // arrayKindOf to name its type.
            if(!(rule.getValue() instanceof Object[])) {
                return null;
            }

            ArgumentRecord arguments = new ArgumentRecord((Object[])rule.getValue(), rule.getType());
            HeapValueType kind = arrayKindOf(rule.getValue());
            markMatches(candidates, backRefResult, arguments, new ArrayValueMatcher(this, kind, rule));
            return queryHeap(backRefResult, CommandType.HEAP_DUMP_EVAL_PRIMITIVE, arguments);
        } finally {
            // Clearing here lets evaluate reuse the same list for the next batch, even when an
            // exception or an early return ends this one.
            candidates.clear();
        }
    }

    /**
     * Decides each candidate from its targets: a target accepted both forward and backward marks
     * the owner at once. Targets rejected forward are recorded in the message for the connection
     * when ids can be sent. A null filter becomes a default ObjectFilter.
     */
    private void markMatches(List<IndexedSetEntry> candidates, ObjectSet result,
    EntryListMessage message, ObjectFilter filter) throws IOException {
        if(filter == null) {
            filter = new ObjectFilter();
        }

        boolean sendMatchIds = heapReader.getConnection() instanceof AgentClient &&
            heapReader.getConnection().getVmInterface() != VmInterface.JVMPI;

        for(IndexedSetEntry item : candidates) {
            Set<ObjectIdFlag> set = new HashSet<ObjectIdFlag>(item.set.size());

            for(int i=0; i<item.set.size(); i++) {
                HeapObjectRecord visit = heapReader.getRecord(item.set.get(i));

                // Targets accepted forward but rejected backward are neither matched nor sent.
                if(filter.includesForward(visit)) {
                    if(filter.includesBackward(visit)) {
                        result.add(heapReader.getRecord(item.index), item.index);
                        // One local match settles the owner, so later targets are not checked; ids
                        // gathered before this point stay in the set.
                        break;
                    }
                } else if(sendMatchIds) {
                    // Class targets are identified by their class object id and flagged, so the
                    // receiver can tell the two kinds apart.
                    boolean isClass = visit.getType() == HeapValueType.CONCRETE_CLASS;
                    long objectId = isClass ? visit.getClassInfo().getObjectId() : visit.getObjectId();
                    set.add(new ObjectIdFlag(objectId, isClass));
                }
            }

            // Only owners with ids to send get an entry, which keeps queryHeap from sending an
            // empty message.
            if(set.size() > 0) {
                message.addEntry(item.index, set);
            }
        }
    }

    /**
     * Sends the message only when it has entries. A non-null name in the response is returned as
     * the error, and otherwise each returned index is added to the result.
     */
    private String queryHeap(ObjectSet result, CommandType commandType,
    EntryListMessage message) throws IOException {
        if(message.getEntries().size() > 0) {
            ObjectIdListResponse response = (ObjectIdListResponse)heapReader.getConnection().sendCommandSync(commandType, message);

            if(response.getName() != null) {
                return response.getName();
            }

            for(LongIterator it = response.getIdSet().iterator(); it.hasNext();) {
                int id = (int)it.next();
                result.add(heapReader.getRecord(id), id);
            }
        }

        return null;
    }

    private static IntArrayList singleEntry(int value) {
        IntArrayList result = new IntArrayList(1);
        result.add(value);

        return result;
    }

    /**
     * Follows the path from index onward and returns the indexes reached, or null when the path
     * breaks. For example, a two-element primitive rule traverses element 0 and then stops at
     * element 1, returning the object that holds the field.
     */
    IntArrayList resolveValue(int current, int index, List<ReferenceLocator> list, MatchType matchType) throws IOException {
        // A primitive rule stops one step early because its last element names the field that is
        // compared later, not an object to enter.
        if(index == list.size() || (index == list.size()-1 && matchType == MatchType.PRIMITIVE_VALUE)) {
            // A null reference at the end counts as a target only when nulls are being searched
            // for.
            if(current == -1 && matchType != MatchType.NULL_REFERENCE) {
                return null;
            }

            return singleEntry(current);
        } else if(current == -1) {
            return null;
        } else {
            // A one-element array lets the callback store the list it builds; it stays null if the
            // callback stores nothing.
            final IntArrayList[] result = new IntArrayList[1];
            ReferenceLocator element = list.get(index);

            if(element.getKind().isMapReference()) {
                heapReader.visitEntries(current, false, new ReferenceValueCallback(this, index, list, matchType, result));
            } else {
                heapReader.traverse(current, new HeapVisitCallback(this, element, result, index, list, matchType));
            }

            return result[0];
        }
    }

    private boolean matchesField(int current, FilterRule request) throws IOException {
        HeapItemDump dump = heapReader.getHeapItem(current);
        ReferenceLocator last = request.getItems().get(request.getItems().size()-1);

        // Only a class dump whose class id equals the path's class id is searched for the static
        // field. The dump holds the index of its class; the path holds the class id.
        if(dump.getType() == HeapValueType.CONCRETE_CLASS &&
        last.getClassId().equals(heapReader.toExternalId(dump.getClassId()))) {
            ClassDump classDump = (ClassDump)dump;
            ClassData classData = classDump.getClassInfo();

            // Static field i lines up with value i in the dump's reference list, and only the
            // first field with the path's name is tested.
            for(int i=0; i<classData.getStaticFields().size(); i++) {
                FieldInfo field = (FieldInfo)classData.getStaticFields().get(i);

                if(field.getName().equals(last.getFieldName())) {
                    if(field.isObjectType()) {
                        System.err.println("unexpected reference field " + field);
                        return false;
                    } else {
                        return matchesValue(classDump.getReferences().get(i), request);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Maps the boxed element type of the rule's value to the heap array type, and returns null for
     * any other array such as Object[].
     */
    private static HeapValueType arrayKindOf(Object object) {
        return object instanceof Long[] ? HeapValueType.LONG_ARRAY :
            object instanceof Integer[] ? HeapValueType.INT_ARRAY :
            object instanceof Short[] ? HeapValueType.SHORT_ARRAY :
            object instanceof Byte[] ? HeapValueType.BYTE_ARRAY :
            object instanceof Float[] ? HeapValueType.FLOAT_ARRAY :
            object instanceof Double[] ? HeapValueType.DOUBLE_ARRAY :
            object instanceof Character[] ? HeapValueType.CHAR_ARRAY :
            object instanceof Boolean[] ? HeapValueType.BOOLEAN_ARRAY : null;
    }

    /**
     * Tests whether the instance field named by the last path element holds a value inside the
     * rule's range; a dump without class info never matches.
     */
    boolean matchesInstanceField(FilterRule request, HeapItemDump dump) throws IOException {
        ReferenceLocator last = request.getItems().get(request.getItems().size()-1);

        ClassData classData = dump.getClassInfo();

        if(classData == null) {
            return false;
        }

        ArrayList<FieldInfo> fields = classData.getAllInstanceFields();

        for(int i=0; i<fields.size(); i++) {
            FieldInfo field = fields.get(i);

            // Checking the declaring class as well picks the right field when a superclass
            // declares a field with the same name.
            if(field.getName().equals(last.getFieldName()) &&
            last.getClassId().equals(field.getDeclaringClass().getObjectId())) {
                if(field.isObjectType()) {
                    System.err.println("unexpected reference field " + field);
                    return false;
                } else {
                    return matchesValue(dump.getReferences().get(i), request);
                }
            }
        }

        return false;
    }

    /**
     * Inclusive range test with the value and the upper bound from the rule, both narrowed to the
     * value's type. For example, an Integer 7 with bounds 1 and 10 matches, and 11 does not.
     * Values of any other type never match.
     */
    private boolean matchesValue(Object value, FilterRule request) throws IOException {
        Object lower = request.getValue();
        Object upper = request.getSecondValue();

        if(value instanceof Long) {
            // Narrowing can change a bound, for example a lower bound of 300 read as a byte
            // becomes 44.
            return (Long)value >= ((Number)lower).longValue() && (Long)value <= ((Number)upper).longValue();
        } else if(value instanceof Integer) {
            return ((Integer)value).intValue() >= ((Number)lower).intValue() && ((Integer)value).intValue() <= ((Number)upper).intValue();
        } else if(value instanceof Short) {
            return ((Short)value).shortValue() >= ((Number)lower).shortValue() && ((Short)value).shortValue() <= ((Number)upper).shortValue();
        } else if(value instanceof Byte) {
            return ((Byte)value).byteValue() >= ((Number)lower).byteValue() && ((Byte)value).byteValue() <= ((Number)upper).byteValue();
        } else if(value instanceof Float) {
            return (Float)value >= ((Number)lower).floatValue() && (Float)value <= ((Number)upper).floatValue();
        } else if(value instanceof Double) {
            return (Double)value >= ((Number)lower).doubleValue() && (Double)value <= ((Number)upper).doubleValue();
        } else if(value instanceof Character) {
            return ((Character)value).charValue() >= ((Character)lower).charValue() &&
                ((Character)value).charValue() <= ((Character)upper).charValue();
        } else if(value instanceof Boolean) {
            // Booleans compare by equality with the first value only, and the second value is
            // ignored.
            return value.equals(lower);
        }

        return false;
    }

    /**
     * Builds the targets one step from a class dump for the path element at index, recursing
     * through resolveValue for the rest. Broken sub-paths are skipped, and unknown kinds give an
     * empty list rather than null.
     */
    IntArrayList expandPath(ClassDump dump, int index, List<ReferenceLocator> list,
    MatchType matchType) throws IOException {
        /*
         * collects the objects reached from the given class along the path element
         */
        ReferenceLocator element = list.get(index);
        IntArrayList values = new IntArrayList();
        ClassData data = dump.getClassInfo();

        switch (element.getKind()) {
            case INTERFACES:
                for (ObjectIdRef ref : (ArrayList<ObjectIdRef>)dump.getInstanceRefs()) {
                    if (ref != null && ref.getId() != null) {
                        IntArrayList result = resolveValue(ref.getId().intValue(), index+1, list, matchType);

                        if (result != null) {
                            values.addAll(result);
                        }
                    }
                }

                break;

            case CONSTANT:
                // Each non-null static reference is followed as its own branch, and the results
                // are concatenated.
                for (IntRecord ref : (ArrayList<IntRecord>)dump.getStaticRefs()) {
                    if (ref != null && ref.getId() != null) {
                        IntArrayList result = resolveValue(ref.getId().intValue(), index+1, list, matchType);

                        if (result != null) {
                            values.addAll(result);
                        }
                    }
                }

                break;

            case SUPERCLASS:
                if (data.getSuperclass() != null) {
                    // The superclass is looked up among the reader's class dumps; a superclass
                    // without a dump ends this branch.
                    ClassDump superclass = (ClassDump)heapReader.getClassDumps().get(data.getSuperclass());

                    if (superclass != null) {
                        IntArrayList result = resolveValue((int)superclass.getId(), index+1, list, matchType);

                        if (result != null) {
                            values.addAll(result);
                        }
                    }
                }

                break;

            case CLASS_LOADER:
                ClassId ref = dump.getClassLoaderRef();

                if (ref != null && ref.getId() != null) {
                    IntArrayList result = resolveValue(ref.getId().intValue(), index+1, list, matchType);

                    if (result != null) {
                        values.addAll(result);
                    }
                }

                break;

            case STATIC_FIELD:
                for (int i=0; i<data.getStaticFields().size(); i++) {
                    FieldInfo field = (FieldInfo)data.getStaticFields().get(i);

                    // Only the first static field with the element's name is followed, and only
                    // when its stored value is a Number.
                    if (field.getName().equals(element.getFieldName())) {
                        Object obj = dump.getReferences().get(i);

                        if (obj instanceof Number) {
                            IntArrayList result = resolveValue(((Number)obj).intValue(), index+1, list, matchType);

                            if(result != null) {
                                values.addAll(result);
                            }
                        }

                        break;
                    }
                }

                break;

            default:
                break;
        }

        return values;
    }

    /**
     * Rebuilds a string's text from the value, offset and count fields of a marked dump and the
     * char array that value points to. It returns null when the dump is unmarked, has no array, or
     * the range is invalid.
     */
    String readStringValue(HeapObjectRecord visit) throws IOException {
        String result = null;

        final HeapItemDump dump = heapReader.getHeapItem(visit.getIntIndex());

        if (dump.isMarked()) {
            /*
             * read offset, length and the character array
             */
            Long value = null;
            // count stays -1 when no count field exists, and then the whole array is used.
            int offset = 0;
            int count = -1;

            ArrayList<FieldInfo> fields = dump.getClassInfo().getAllInstanceFields();

            for (int i = 0; i < fields.size(); i++) {
                FieldInfo field = fields.get(i);

                if (field.getName().equals("value")) {
                    value = (Long) dump.getReferences().get(i);
                } else if (field.getName().equals("offset")) {
                    offset = (Integer) dump.getReferences().get(i);
                } else if (field.getName().equals("count")) {
                    count = (Integer) dump.getReferences().get(i);
                }
            }

            // A value of -1 is a null array reference, so no text is built.
            if (value != null && value.intValue() != -1) {
                /*
                 * read array
                 */
                final HeapItemDump str = heapReader.getHeapItem(value.intValue());

                if (str != null) {
                    char[] array = new char[str.getReferences().size()];

                    for (int i = 0; i < str.getReferences().size(); i++) {
                        Object val = str.getReferences().get(i);

                        // A String element ends the copy early, and the characters left unread
                        // stay '\0'.
                        if (val instanceof String) {
                            break;
                        }

                        array[i] = ((Character)val).charValue();
                    }

                    try {
                        // For example, an array of 10 with offset 2 and count 5 gives characters 2
                        // to 6, while offset 8 with count 5 overruns and yields null.
                        result = count == -1 ? new String(array) : new String(array, offset, count);
                    } catch (StringIndexOutOfBoundsException e) {
                        result = null;
                    }
                }
            }
        }

        return result;
    }
}
