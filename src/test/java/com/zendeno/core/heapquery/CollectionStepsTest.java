/*
 * Dumps a live stub agent that holds this test's maps and collections as JNI global references.
 * Filter rules and reference listings built on generic map-key and map-value steps must find the
 * expected keys, values and elements, and a holder query on a class must return only its exact
 * instances. In each test dump runs first: it fills the shared global list, starts the agent and
 * sets the connection and reader that the helpers use. close empties that list again. Results are
 * compared as identity sets of live objects, mapped back from dump indexes through the agent.
 */
package com.zendeno.core.heapquery;

import com.zendeno.core.classdump.ReferenceEntry;
import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.classdump.ReferenceLocator;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.ConnectionSettings;
import com.zendeno.core.comm.agent.SecondaryConnection;
import com.zendeno.core.comm.data.HeapDumpFileResponse;
import com.zendeno.core.comm.data.ReferenceResponse;
import com.zendeno.core.comm.internal.AgentConnection;
import com.zendeno.core.comm.message.FilterRule;
import com.zendeno.core.comm.message.ListingMessage;
import com.zendeno.core.comm.message.ReferenceMode;
import com.zendeno.core.comm.message.ReferenceQueryRequest;
import com.zendeno.core.comm.request.FlagRequest;
import com.zendeno.core.comm.request.MatchType;
import com.zendeno.core.comm.request.ReferenceDirection;
import com.zendeno.core.heap.ObjectSet;
import com.zendeno.core.heapdump.DumpOptions;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.heapdump.v2.ThreadHeapReader;
import com.zendeno.core.objectset.references.ObjectGraphWalker;
import com.zendeno.core.util.collections.LongIterator;
import com.zendeno.stub.StubAgent;
import com.zendeno.stub.heap.ObjectGraph;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Map and collection steps, and holder sets by class, on the stand-in's dump of this test's own
 * collections, which the stand-in holds as global references.
 */
@Timeout(120)
class CollectionStepsTest {
    /**
     * Class id 0 and an empty field name leave these steps unbound to any class; only the kind
     * picks map keys or map values, so one locator serves every map type in the test.
     */
    private static final ReferenceLocator KEY = new ReferenceLocator(0L, "", ReferenceKind.MAP_KEY, 0);
    private static final ReferenceLocator VALUE = new ReferenceLocator(0L, "", ReferenceKind.MAP_VALUE, 0);

    @TempDir
    File dir;
    private StubAgent stub;
    private SecondaryConnection connection;
    private HeapReader reader;

    @AfterEach
    void close() {
        // The global list is static, so it is emptied here to keep one test's globals out of the
        // next test's dump.
        ObjectGraph.GLOBAL_REFERENCES.clear();
        connection.close();
        stub.close();
    }

    /** Reads the stand-in's dump while it holds the globals; returns the set of them. */
    private ObjectSet dump(Object... globals) throws IOException {
        // The globals are added before the agent starts, so the HEAP_DUMP request below already
        // sees them.
        Collections.addAll(ObjectGraph.GLOBAL_REFERENCES, globals);
        stub = StubAgent.start(0, 0);
        connection = new SecondaryConnection("127.0.0.1", stub.getPort(), 5000, null);
        HeapDumpFileResponse response = (HeapDumpFileResponse) connection.sendCommandSync(CommandType.HEAP_DUMP, new FlagRequest(false));
        // The reader gets the agent connection as well as the dump file, and dir for its working
        // files.
        reader = new ThreadHeapReader(response.getFile(), (AgentConnection) connection.getAgent(), new DumpOptions(), 0, ConnectionSettings.NONE, 0, dir);
        assertTrue(reader.read());
        // The live counterpart of each dumped object is looked up through the agent by external
        // id. Only the globals themselves, matched by identity, join the set, so equal but
        // distinct collections stay apart.
        ObjectSet set = reader.createNode(true);
        for (int i = 0; i < reader.getObjectCount(); i++) {
            if (identity(globals).contains(stub.object(reader.toExternalId(i)))) {
                set.add(reader.getRecord(i), i);
            }
        }
        return set;
    }

    /**
     * With identity semantics, set equality means the very same instances; called with no
     * arguments it gives an empty identity set.
     */
    private static Set<Object> identity(Object... objects) {
        Set<Object> result = Collections.newSetFromMap(new IdentityHashMap<>());
        Collections.addAll(result, objects);
        return result;
    }

    /**
     * Drains the iterator of dump indexes and maps each one to its live object through the agent.
     */
    private Set<Object> objects(LongIterator it) {
        Set<Object> result = identity();
        while (it.hasNext()) {
            result.add(stub.object(reader.toExternalId(it.next())));
        }
        return result;
    }

    /**
     * Evaluates a filter rule over set along the given steps with the given match type, then reads
     * the resulting set back by its number and returns its live objects.
     */
    private Set<Object> filter(ObjectSet set, MatchType type, ReferenceLocator... path) throws IOException {
        int result = new HeapQueryRunner(reader).evaluate(FilterRule.createWithType(set.getId(), Arrays.asList(path), type)).getSetNumber();
        return objects(reader.getNode(result).getIterator());
    }

    /** The incoming references of set: what its global references reach through step. */
    private Set<Object> throughGlobals(ObjectSet set, ReferenceLocator step) throws IOException {
        // The listing holds entries per incoming reference kind, and only the JNI_GLOBAL entry is
        // used, since the agent holds the test's objects that way. If no such entry exists, the
        // result is an empty set.
        ReferenceResponse response = (ReferenceResponse) new ObjectGraphWalker(reader).buildReferenceResponse(new ListingMessage(set.getId(), false, false, List.of(step), 0));
        for (Object o : response.getItems()) {
            if (((ReferenceEntry) o).getKind() == ReferenceKind.JNI_GLOBAL) {
                return objects(((ReferenceEntry) o).getIds().iterator());
            }
        }
        return identity();
    }

    @Test
    void mapAndCollectionStepsFindTheirKeysValuesAndElements() throws IOException {
        AtomicReference<String> ref = new AtomicReference<>("r");
        HashMap<String, Object> hash = new HashMap<>();
        hash.put("h", ref);
        hash.put("n", null);
        Properties properties = new Properties();
        properties.setProperty("p", "f");
        String weakKey = "w";
        Map<?, ?>[] maps = {hash, new TreeMap<>(Map.of("t1", "a", "t2", "b", "t3", "c")), new Hashtable<>(Map.of("ht", "d")),
            new LinkedHashMap<>(Map.of("lh", "e")), properties, new WeakHashMap<>(Map.of(weakKey, "g"))};
        ArrayList<String> list = new ArrayList<>();
        list.add("a1");
        list.add("a2");
        Vector<String> vector = new Vector<>();
        vector.add("v");
        Collection<?>[] collections = {list, vector, new LinkedList<>(List.of("l1", "l2")), new HashSet<>(List.of("s")),
            new LinkedHashSet<>(List.of("ls")), new TreeSet<>(List.of("ts1", "ts2"))};
        List<Object> all = new ArrayList<>(List.of(maps));
        all.addAll(List.of(collections));
        ObjectSet mine = dump(all.toArray());

        // Each of the six maps has a non-null key, so all of them match; none of the plain
        // collections is expected to match a key step.
        assertEquals(identity((Object[]) maps), filter(mine, MatchType.NON_NULL_REFERENCE, KEY));
        // Only hash maps a key to null, the entry n.
        assertEquals(identity(hash), filter(mine, MatchType.NULL_REFERENCE, VALUE));
        // An instance-field step on AtomicReference.value, bound to that class's object id as the
        // agent reports it.
        ReferenceLocator refValue = new ReferenceLocator(stub.objectId(AtomicReference.class), "value", ReferenceKind.INSTANCE_FIELD, 0);
        // Two steps, a map value and then its value field: only hash holds the AtomicReference,
        // and its value r is non-null.
        assertEquals(identity(hash), filter(mine, MatchType.NON_NULL_REFERENCE, VALUE, refValue));
        // These are the keys of all the maps. The literals are interned, so the same instances
        // appear in the dump, and weakKey is the very key object stored in the WeakHashMap.
        assertEquals(identity("h", "n", "t1", "t2", "t3", "ht", "lh", "p", weakKey), throughGlobals(mine, KEY));
        // Besides map values, the value step also yields the elements of the lists, the vector and
        // the sets; ref stands for the value of h, and the null value of n adds nothing.
        assertEquals(identity(ref, "a", "b", "c", "d", "e", "f", "g", "a1", "a2", "v", "l1", "l2", "s", "ls", "ts1", "ts2"),
            throughGlobals(mine, VALUE));
    }

    @Test
    void holderSetByClassHoldsInstancesOfThatClassOnly() throws IOException {
        HashMap<String, String> map = new HashMap<>(Map.of("k", "v"));
        dump(map);
        // Dump index of the HashMap class object, converted from the agent's object id.
        int hashMapClass = (int) reader.toInternalId(stub.objectId(HashMap.class));
        ObjectSet classes = reader.createNode(true);
        classes.add(reader.getRecord(hashMapClass), hashMapClass);
        // Incoming INSTANCES references of the class set, in HOLDERS mode, so the holders are the
        // class's instances.
        ReferenceQueryRequest request = new ReferenceQueryRequest(classes.getId(), ReferenceDirection.INCOMING,
            Set.of(new ReferenceEntry(ReferenceKind.INSTANCES, 0L, 0, 0L)), 0, List.of(), ReferenceMode.HOLDERS);
        Set<Object> holders = objects(new ObjectGraphWalker(reader).buildHolderSet(request).getIterator());
        assertTrue(holders.contains(map));
        // The getClass equality rejects subclasses such as LinkedHashMap, so the holder set must
        // contain none of them.
        for (Object holder : holders) {
            assertEquals(HashMap.class, holder.getClass());
        }
    }
}
