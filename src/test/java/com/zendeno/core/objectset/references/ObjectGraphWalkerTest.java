/*
 * Checks the reference queries of ObjectGraphWalker against the small heap that TestHeap.open
 * writes into a temporary directory. Each query receives an object set built from record indexes.
 * Each answer is flattened into sorted text, so one string comparison covers every entry and id.
 * The helpers ids and entries do that flattening, and set builds the input sets.
 */
package com.zendeno.core.objectset.references;

import com.zendeno.core.classdump.ReferenceEntry;
import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.comm.data.ReferenceResponse;
import com.zendeno.core.comm.message.BaseFlagMessage;
import com.zendeno.core.comm.message.ListingMessage;
import com.zendeno.core.comm.message.ReferenceMode;
import com.zendeno.core.comm.message.ReferenceQueryRequest;
import com.zendeno.core.comm.request.ReferenceDirection;
import com.zendeno.core.heap.ObjectSet;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.heapquery.TestHeap;
import com.zendeno.core.util.collections.IdCollection;
import com.zendeno.core.util.collections.LongIterator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.TreeMap;
import java.util.TreeSet;

import static com.zendeno.core.heapquery.TestHeap.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ObjectGraphWalkerTest {
    @TempDir
    File dir;

    /**
     * Drains the iterator into a sorted set, so the expected text does not depend on iteration
     * order, and repeated ids collapse into one.
     */
    private static TreeSet<Long> ids(LongIterator it) {
        TreeSet<Long> result = new TreeSet<>();
        while (it.hasNext()) {
            result.add(it.next());
        }
        return result;
    }

    /** Entries as "kind/class/slot" to the objects they hold. */
    private static String entries(ReferenceResponse response) {
        // A TreeMap sorts the entries by their key text, for example slot 0 before slot 2 for the
        // same kind and owner, which fixes their order in the expected string; an entry without
        // ids maps to null.
        TreeMap<String, TreeSet<Long>> result = new TreeMap<>();
        for (Object o : response.getItems()) {
            ReferenceEntry entry = (ReferenceEntry) o;
            IdCollection ids = entry.getIds();
            result.put(entry.getKind() + "/" + entry.getOwnerId() + "/" + entry.getIndex(), ids == null ? null : ids(ids.iterator()));
        }
        return result.toString();
    }

    private static ObjectSet set(HeapReader reader, int... indexes) throws IOException {
        // The set's id is what the requests below pass to the walker; each index is added together
        // with the record read for it.
        ObjectSet set = reader.createNode(true);
        for (int index : indexes) {
            set.add(reader.getRecord(index), index);
        }
        return set;
    }

    @Test
    void referencesBySlotAndSetsOfHoldersOrReferencedObjects() throws IOException {
        HeapReader reader = TestHeap.open(dir);
        ObjectGraphWalker walker = new ObjectGraphWalker(reader);
        // Key prefix for instance-field entries owned by NODE_ID; each expectation appends the
        // slot.
        String field = ReferenceKind.INSTANCE_FIELD + "/" + NODE_ID + "/";

        // outgoing: a.next is b (slot 0), a.name is s (slot 2)
        ObjectSet a = set(reader, A);
        assertEquals("{" + field + "0=[" + B + "], " + field + "2=[" + S + "]}",
            entries((ReferenceResponse) walker.buildSnapshotResponse(new BaseFlagMessage(a.getId(), false))));

        // incoming: c holds a, a and d hold b; a is a JNI global root
        ObjectSet ab = set(reader, A, B);
        // The JNI global entry carries owner 0 and slot 0, and the field entry merges the holders
        // of both members of the set into one sorted id list.
        assertEquals("{" + ReferenceKind.JNI_GLOBAL + "/0/0=[" + A + "], " + field + "0=[" + A + ", " + C + ", " + D + "]}",
            entries((ReferenceResponse) walker.buildReferenceResponse(new ListingMessage(ab.getId(), false, false, Collections.emptyList(), 0))));

        // the holders of b through Node.next, and what a references through it
        ReferenceEntry next = new ReferenceEntry(ReferenceKind.INSTANCE_FIELD, NODE_ID, 0, 0L);
        ObjectSet b = set(reader, B);
        // The expected holders are compared as the text of a sorted set, so the order in which the
        // walker yields them does not matter.
        assertEquals(String.valueOf(new TreeSet<>(java.util.List.of((long) A, (long) D))), String.valueOf(ids(walker.buildHolderSet(
            new ReferenceQueryRequest(b.getId(), ReferenceDirection.INCOMING, Collections.singleton(next), 0, Collections.emptyList(), ReferenceMode.HOLDERS)).getIterator())));
        // Followed outgoing from A, the same entry yields only B; the slot-2 reference seen in the
        // first assertion is left out by the entry filter.
        assertEquals("[" + B + "]", String.valueOf(ids(walker.buildHolderSet(
            new ReferenceQueryRequest(a.getId(), ReferenceDirection.OUTGOING, Collections.singleton(next), 0, Collections.emptyList(), ReferenceMode.HOLDERS)).getIterator())));
    }
}
