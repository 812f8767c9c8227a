/*
 * Checks how the client decodes each kind of agent reply, using one RecordingConnection to a
 * StubAgent that all tests share. Setup turns CPU recording on and holds a monitor while a second
 * thread blocks on it, so the monitor, thread-dump and telemetry replies have content. Most tests
 * call sendCommandSync and cast the result to the expected reply type; reply instead takes the
 * reply from the data event of an asynchronous send. Other tests cover the class tree model, heap
 * usage sets that are updated in place, HeapStats serialisation and merging, and a command the
 * stub does not support.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.java.DumpCreator;
import com.zendeno.agent.util.CommInputStream;
import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.core.classdump.CallGroup;
import com.zendeno.core.classdump.CallStack;
import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.classdump.ExecutionSiteDescriptor;
import com.zendeno.core.classdump.HeapStats;
import com.zendeno.core.classdump.ItemRecord;
import com.zendeno.core.classdump.MonitorRecord;
import com.zendeno.core.classdump.ProfileEntry;
import com.zendeno.core.classdump.RecordItem;
import com.zendeno.core.classdump.ThreadInfoImpl;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.agent.RecordingConnection;
import com.zendeno.core.comm.data.node.ClassNode;
import com.zendeno.core.comm.data.node.PackageNode;
import com.zendeno.core.comm.event.AgentComEvent;
import com.zendeno.core.comm.event.CommEventType;
import com.zendeno.core.comm.internal.AgentConnection;
import com.zendeno.core.comm.request.DirectoryUploadRequest;
import com.zendeno.core.comm.request.FlagRequest;
import com.zendeno.stub.StubAgent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every other agent reply, read through the real connection from the stand-in agent.
 */
@Timeout(60)
class AgentRepliesTest {

    private static StubAgent stub;
    private static RecordingConnection connection;
    private static AgentConnection agent;
    private static final Object lock = new Object();
    /**
     * Started in setup; it blocks on lock until the test thread releases it.
     */
    private static Thread blocked;

    @BeforeAll
    static void connect() throws Exception {
        stub = StubAgent.start(0, 0);
        System.setProperty("zendeno.agent.port", String.valueOf(stub.getPort()));
        connection = new RecordingConnection();
        agent = (AgentConnection) connection.getAgent();
        connection.recordCpuData(true);
        // a thread of this JVM that blocks on a monitor while the stand-in samples
        synchronized (lock) {
            blocked = new Thread(() -> {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }, "blocked-on-lock");
            blocked.start();
            Thread.sleep(400);
            // JVMTI recording must be switched on, with the reply saying true.
            assertTrue(((BooleanResponse) connection.sendCommandSync(CommandType.JFALCON_JVMTI_RECORD, new FlagRequest(true))).isFlag());
            Thread.sleep(300);
            // While the other thread is blocked, the monitor id is nonzero and the current monitor
            // usage has records.
            assertNotEquals(0, ((LongResponse) connection.sendCommandSync(CommandType.GET_MONITOR_ID, null)).getValue());
            assertFalse(((RecordListResponse) connection.sendCommandSync(CommandType.MONITOR_USAGE_CURRENT, null)).getRecords().isEmpty());
        }
        // Joined after lock is released, so the blocked thread has entered and left the monitor.
        blocked.join();
    }

    @AfterAll
    static void close() {
        // Disconnects, stops the stub and clears the port property set in connect.
        connection.disconnect();
        stub.close();
        System.clearProperty("zendeno.agent.port");
    }

    /** Sends a command and returns the data its reply raises, also for replies that do not end sendCommandSync. */
    private static AgentComEvent reply(CommandType type) throws InterruptedException {
        // The listener runs on a connection thread and the test thread polls, so a blocking queue
        // passes the event between them.
        BlockingQueue<AgentComEvent> events = new LinkedBlockingQueue<>();
        connection.sendCommand(type, null, e -> {
            // Only data and command-processed events are queued and ThreadsResponse data is
            // skipped, so the event returned is the command's own reply.
            if ((e.getType() == CommEventType.DATA_AVAILABLE || e.getType() == CommEventType.COMMAND_PROCESSED)
                    && !(e.getData() instanceof ThreadsResponse)) {
                events.add(e);
            }
        });
        // Returns null after 30 seconds without a reply, so a caller's getData then fails.
        return events.poll(30, TimeUnit.SECONDS);
    }

    @Test
    void telemetry() throws InterruptedException {
        Thread.sleep(250);
        SamplesResponse samples = (SamplesResponse) connection.sendCommandSync(CommandType.TELEMETRY_DATA, null);
        // The sample arrays run in parallel, and the last sample must show a heap value and a
        // thread count.
        int n = samples.getTimestamps().length;
        assertTrue(n > 0);
        assertTrue(samples.getHeapValues()[n - 1] > 0);
        assertTrue(samples.getThreadValues()[n - 1] > 0);
        assertFalse(samples.getExtraSeries().isEmpty());
        List<String> labels = new ArrayList<>();
        for (Object info : agent.getAdditionalTelemetry()) {
            labels.add(((AdditionalTelemetryInfo) info).getLabel());
        }
        // The stub runs in this JVM, so the extra telemetry labels are this JVM's memory pool
        // names in the same order.
        assertEquals(ManagementFactory.getMemoryPoolMXBeans().stream().map(MemoryPoolMXBean::getName).toList(), labels);
        assertEquals(labels.size(), samples.getExtraSeries().size());
        // The first record is the one that setup's start of CPU recording produced.
        assertEquals("CPU recording started", samples.getRecords()[0].getDescription());
        assertTrue(samples.getRecords()[0].getTime() > 0);
    }

    @Test
    void vmAndProbeState() throws InterruptedException {
        // Read through reply, so the state is taken from the event and not from sendCommandSync.
        ProbeStatusResponse state = (ProbeStatusResponse) reply(CommandType.GET_VM_STATE).getData();
        assertTrue(state.isRecording());
        assertTrue(state.getProbes().containsKey("socket.read"));
        // The agent and the connection's probe info give the same display name.
        assertEquals("Socket reads", agent.getProbeNames().get("socket.read"));
        assertEquals("Socket reads", connection.getProbeInfo().getProbeNames().get("socket.read"));

        ProbeSnapshotData events = (ProbeSnapshotData) connection.sendCommandSync(CommandType.GET_PROBE_EVENT_DATA, null);
        assertFalse(events.getEvents().isEmpty());
        System.gc();
        long busy = 0;
        for (Object o : events.getEvents()) {
            ProbeSnapshotData.ProbeEvent event = (ProbeSnapshotData.ProbeEvent) o;
            // Each event's stack must have a parent, and its descriptor text must be a known probe
            // name.
            assertNotNull(event.getStack().getParent(), "the event's stack is in the connection's buffer");
            assertTrue(agent.getProbeNames().containsKey(event.getDescriptor().getText()), "the event names its probe");
            assertTrue(event.getThreadId() != 0 && event.getStartTime() > 0);
            busy += event.getDuration();
        }
        // The summed durations show that at least one event took time.
        assertTrue(busy > 0);
        ProbeTelemetryData telemetries = (ProbeTelemetryData) connection.sendCommandSync(CommandType.GET_PROBE_TELEMETRIES_DATA, null);
        long total = 0;
        for (Object series : telemetries.getHistory().values()) {
            for (Object sample : (List) series) {
                // Each sample is a long array, and element 1 of every sample is summed.
                total += ((long[]) sample)[1];
            }
        }
        assertTrue(total > 0);
    }

    @Test
    void monitors() {
        MonitorSnapshot history = (MonitorSnapshot) connection.sendCommandSync(CommandType.MONITOR_USAGE_HISTORY, null);
        assertTrue(history.hasRecords());
        assertTrue(history.getLiveCount() + history.getDeadCount() > 0);
        FilteredListResponse stats = (FilteredListResponse) connection.sendCommandSync(CommandType.MONITOR_USAGE_STATS, null);
        assertFalse(stats.getItems().isEmpty());
        String owner = null;
        for (Object o : history.getMergedRecords()) {
            MonitorRecord record = (MonitorRecord) o;
            // A blocking record on java.lang.Object with an owner comes from setup, where this
            // thread owned lock.
            if (record.isBlocking() && record.getOwnerThreadId() != 0 && "java.lang.Object".equals(record.getClassName())) {
                owner = ((ThreadInfoImpl) agent.getThreadMap().get(record.getOwnerThreadId())).getName();
            }
        }
        assertEquals(Thread.currentThread().getName(), owner);
        long blocked = 0;
        for (Object o : stats.getItems()) {
            ItemRecord item = (ItemRecord) o;
            // Sums the blocked time of java.lang.Object items that have a class id and a count.
            blocked += "java.lang.Object".equals(item.getName()) && item.getClassId() != 0 && item.getCount() > 0 ? item.getBlockedTime() : 0;
        }
        assertTrue(blocked > 0);
    }

    @Test
    void threadsAndCalls() throws InterruptedException {
        Thread.sleep(200);
        CallGroupsResponse dump = (CallGroupsResponse) connection.sendCommandSync(CommandType.THREAD_DUMP, null);
        assertFalse(dump.getGroups().isEmpty());
        boolean mine = false;
        for (Object group : dump.getGroups()) {
            for (Object o : ((CallGroup) group).getCallStacks()) {
                CallStack stack = (CallStack) o;
                ThreadInfoImpl thread = (ThreadInfoImpl) agent.getThreadMap().get(stack.getThreadId());
                // Set when any stack belongs to this thread and has frames.
                mine |= thread.getName().equals(Thread.currentThread().getName()) && !stack.getFrames().isEmpty();
            }
        }
        assertTrue(mine);
        ProfileEntry entry = (ProfileEntry) ((EntryListResponse) connection.sendCommandSync(CommandType.GET_METHOD_STATISTICS, null)).getEntries().get(0);
        assertTrue(entry.getTime() > 0 && entry.getCount() > 0);
        // The first entry's method id must map through the derived-by-id table to a descriptor
        // whose method has the same id.
        assertEquals(entry.getMethodId(), ((ExecutionSiteDescriptor) agent.getProbeData().getDerivedById().get(entry.getMethodId())).getMethod().getId());
        RecordsResponse traces = (RecordsResponse) connection.sendCommandSync(CommandType.GET_TRACES, null);
        // Record ids and items are parallel arrays.
        assertEquals(traces.getRecordItems().length, traces.getRecordIds().length);
        assertTrue(traces.getRecordIds().length > 0);
        RecordItem trace = traces.getRecordItems()[0];
        // The first trace belongs to a thread, does not end before it starts, and names a socket
        // probe.
        assertTrue(trace.getThreadId() != 0 && trace.getEndTime() >= trace.getStartTime() && trace.getText().startsWith("socket."));
        assertFalse(((EntryListMessage) connection.sendCommandSync(CommandType.GET_EXECUTION_SITES, null)).getEntries().isEmpty());
        ObjectListResponse graph = (ObjectListResponse) connection.sendCommandSync(CommandType.METHOD_GRAPH, null);
        assertFalse(graph.getItems().isEmpty());
        assertFalse(graph.getItemsById().isEmpty());
        LargeTreeMessage tree = (LargeTreeMessage) connection.sendCommandSync(CommandType.EXPAND_INVOCATION_NODE, null);
        assertTrue(tree.getTree().getChildCount() > 0);
    }

    @Test
    void otherAgentData() throws InterruptedException, IOException {
        // Read through reply, like the VM state.
        DirectoryUploadRequest parameters = (DirectoryUploadRequest) reply(CommandType.GET_PARAMETER_DATA).getData();
        assertNotNull(parameters.getText());
        HistoEntriesResponse histo = (HistoEntriesResponse) connection.sendCommandSync(CommandType.JFALCON_HEAP_HISTO, null);
        assertFalse(histo.getHistoEntries().isEmpty());
        DumpCreator.HistoEntry line = (DumpCreator.HistoEntry) histo.getHistoEntries().get(0);
        // A histogram line's total size must be larger than its instance count.
        assertTrue(line.getClassName() != null && line.getInstanceCount() > 0 && line.getTotalSize() > line.getInstanceCount());
        // The thread dump arrives as UTF-8 bytes and must name this thread.
        String threads = new String(((ByteDataResponse) connection.sendCommandSync(CommandType.JFALCON_THREAD_DUMP, null)).getData(), "UTF-8");
        assertTrue(threads.contains(Thread.currentThread().getName()));
    }

    @Test
    void classTree() {
        // GET_CLASSES only answers with success; the class tree is read from the agent afterwards.
        assertTrue(connection.sendCommandSync(CommandType.GET_CLASSES, null) instanceof SuccessMessage);
        ClassTreeModel model = agent.getClassList();
        // Walks java, then lang, then String; the helpers throw AssertionError when a name is
        // missing.
        PackageNode lang = child(child(model.getPrimaryTree(), "java"), "lang");
        ClassNode string = (ClassNode) childNode(lang, "String");
        ClassData data = string.getClassData();
        assertEquals("java.lang.String", data.getName());
        // The class table, the name map and the id map must all hold the same ClassData instance.
        assertTrue(model.getClassTable().get(data.getObjectId()) == data);
        assertTrue(model.getClassesByName().get("java.lang.String") == data && model.getClassesById().get(data.getObjectId()) == data);
        assertFalse(agent.getProbeData().getObjectsById().isEmpty());
    }

    private static PackageNode child(PackageNode node, String name) {
        return (PackageNode) childNode(node, name);
    }

    private static Object childNode(PackageNode node, String name) {
        for (int i = 0; i < node.getChildCount(); i++) {
            Object child = node.getChildAt(i);
            // A child is taken to be a PackageNode or a ClassNode; anything else fails the cast.
            String label = child instanceof PackageNode ? ((PackageNode) child).getName() : ((ClassNode) child).getName();
            if (label.equals(name)) {
                return child;
            }
        }
        throw new AssertionError(name + " not in " + node.getName());
    }

    /** The heap usage replies are shared objects: each read shows the latest counts, live and collected. */
    @Test
    void sharedHeapUsageShowsLatestCounts() {
        // The list keeps the markers reachable until it is cleared.
        List<Marker> markers = new ArrayList<>();
        // Round 1 adds 500 markers and expects 500; round 2 adds 500 more, starts allocation
        // recording and expects 1000.
        for (int round = 1; round <= 2; round++) {
            for (int i = 0; i < 500; i++) {
                markers.add(new Marker());
            }
            if (round == 2) {
                // allocation recording starts with 1000 markers, which are then dropped
                connection.recordAllocations(true);
            }
            assertEquals(markers.size(), markerCount(connection.getTotalHeapUsage()));
        }
        // Dropping the list lets the 1000 markers be collected, and the recorded usage reports
        // them among the collected values.
        markers.clear();
        Set collected = ((RecordedHeapUsageData) connection.getRecordedHeapUsage(false)).getHeapValuesGC();
        assertEquals(1000, markerCount(collected));
        for (int i = 0; i < 1000; i++) {
            markers.add(new Marker());
        }
        // Refreshing the recorded usage updates the set already held, which then has no Marker
        // entry, so the count is -1.
        connection.getRecordedHeapUsage(false);
        assertEquals(-1, markerCount(collected));
    }

    /** A heap usage value written the way the agent sends it reads back the same; a merge that is retried counts it once. */
    @Test
    void heapUsageValueWritesReadsAndMerges() throws IOException {
        HeapStats stats = (HeapStats) connection.getTotalHeapUsage().iterator().next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CommOutputStream out = new CommOutputStream(bytes);
        // Written and read with the same value, so the copy must equal the original.
        stats.writeCustom(out, 37);
        out.flush();
        HeapStats copy = new HeapStats();
        copy.readCustom(new CommInputStream(new ByteArrayInputStream(bytes.toByteArray())), 37);
        assertEquals(stats, copy);
        // Instance count and size are also compared directly, as one string.
        assertEquals(stats.getInstanceCount() + "/" + stats.getSize(), copy.getInstanceCount() + "/" + copy.getSize());

        // the second set changes while it is merged: the first pass fails after its first value
        Set<Object> changing = new HashSet<>(List.of(stats)) {
            boolean changed;

            @Override
            public Iterator<Object> iterator() {
                if (changed) {
                    return super.iterator();
                }
                changed = true;
                return Stream.concat(stream(), Stream.generate(() -> { throw new ConcurrentModificationException(); })).iterator();
            }
        };
        Set merged = HeapStats.mergeSets(new HashSet(), changing);
        // A merge that counted the value on both passes would show a larger instance count than
        // stats.
        assertEquals(stats.getInstanceCount(), ((HeapStats) merged.iterator().next()).getInstanceCount());
    }

    private static long markerCount(Set usage) {
        // The class list is refreshed first, so the Marker class's id is in the class table when
        // the usage is matched.
        connection.sendCommandSync(CommandType.GET_CLASSES, null);
        // Stays -1 when no entry belongs to the Marker class.
        long count = -1;
        for (Object o : usage) {
            HeapStats stats = (HeapStats) o;
            ClassData data = (ClassData) agent.getClassList().getClassTable().get(stats.getClassId());
            if (data != null && data.getName().equals(Marker.class.getName())) {
                count = stats.getInstanceCount();
            }
        }
        return count;
    }

    private static final class Marker {
    }

    @Test
    void unknownCommandIsProcessedNotData() throws InterruptedException {
        // The stub does not support this command, so it comes back as COMMAND_PROCESSED carrying
        // an UnsupportedMessage.
        AgentComEvent event = reply(CommandType.HEAP_DUMP_STRING_SCRIPT);
        assertEquals(CommEventType.COMMAND_PROCESSED, event.getType());
        assertTrue(event.getData() instanceof UnsupportedMessage);
    }
}
