/*
 * Starts an agent with StubAgent, connects to it through SecondaryConnection and records CPU and
 * allocation data while a loop builds strings, then queries that recording through the one shared
 * connection. Every test reads the same recording, made once in recordWork before any test runs,
 * so a test that changed recording settings would affect the others. The checks compare query
 * results with each other, such as a filtered allocation total with the unfiltered one, rather
 * than with fixed numbers, as the amount recorded depends on timing.
 */
package com.zendeno.core.comm.agent;

import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.parameters.Aggregation;
import com.zendeno.api.platform.parameters.Liveness;
import com.zendeno.api.platform.parameters.ThreadStatus;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.classdump.Hotspot;
import com.zendeno.core.classdump.ProfilingHotspot;
import com.zendeno.core.comm.data.AllocationHotspotUpdateCommand;
import com.zendeno.core.comm.data.CpuHotspotsData;
import com.zendeno.core.comm.data.RecordedHeapUsageData;
import com.zendeno.stub.Probes;
import com.zendeno.stub.StubAgent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The public API's queries against the stand-in agent, which records its own threads while the
 * test works.
 */
@Timeout(60)
class AgentConnectionQueriesTest {

    /**
     * Shared by all tests: set once in recordWork and closed in stop.
     */
    private static StubAgent stub;
    private static SecondaryConnection connection;
    /** Keeps the allocations of work() reachable. */
    private static final List<Object> kept = new ArrayList<>();

    @BeforeAll
    static void recordWork() throws Exception {
        // The connection below uses the port this agent reports.
        stub = StubAgent.start(0, 0);
        connection = new SecondaryConnection("127.0.0.1", stub.getPort(), 5000, null);
        // Both recordings start before the work, so its samples and allocations fall inside them;
        // CPU recording is never switched off.
        connection.recordCpuData(true);
        connection.recordAllocations(true);
        // About 700 ms of work, so the hotspot lists the tests index with get(0) have entries.
        work(System.currentTimeMillis() + 700);
        connection.recordAllocations(false);
    }

    private static void work(long until) {
        long sum = 0;
        while (System.currentTimeMillis() < until) {
            // Each pass makes a fresh builder, its growing buffers and a result string; the
            // running counter makes the appended numbers differ from pass to pass.
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 200; i++) {
                text.append(i * sum++);
            }
            kept.add(text.toString());
        }
    }

    @AfterAll
    static void stop() {
        // Closes the connection before the agent it talks to.
        connection.close();
        stub.close();
    }

    @Test
    void cpuHotspotsTreeAndBacktrace() {
        CpuHotspotsData byMethod = (CpuHotspotsData) connection.getCpuHotspots(null, Aggregation.METHOD, ThreadStatus.ALL, false);
        // A positive total shows the CPU recording caught the work.
        assertTrue(byMethod.getTotalTime() > 0);
        CpuHotspotsData byPackage = (CpuHotspotsData) connection.getCpuHotspots(null, Aggregation.PACKAGE, ThreadStatus.ALL, false);
        // Grouping by package merges methods, so the two lists must differ in length; this relies
        // on the recorded methods not mapping one to one onto packages.
        assertNotEquals(byMethod.getHotspots().size(), byPackage.getHotspots().size());
        assertNotNull(connection.getCpuTree(null, Aggregation.METHOD, ThreadStatus.ALL));
        // get(0) needs a non-empty list; the backtrace is asked for the first method hotspot.
        assertNotNull(connection.getCpuHotspotBacktrace((ProfilingValue) byMethod.getHotspots().get(0)));
    }

    @Test
    void allocationTreeAndHotspots() {
        assertNotNull(connection.getAllocationTree(Aggregation.METHOD, Liveness.ALL, (String) null, false));
        AllocationHotspotUpdateCommand all = (AllocationHotspotUpdateCommand) connection.getAllocationHotspots(
                Aggregation.METHOD, Liveness.ALL, (String) null, false, false);
        assertFalse(all.getAllocationHotspots().isEmpty());
        Descriptor[] arrays = {connection.getDescriptorByType(HeapValueType.CHAR_ARRAY, 0L)};
        AllocationHotspotUpdateCommand chars = (AllocationHotspotUpdateCommand) connection.getAllocationHotspots(
                Aggregation.METHOD, Liveness.ALL, arrays, false, false);
        // Restricting the filter to char arrays must give a smaller total than no filter, so other
        // types were allocated too.
        assertTrue(chars.getTotalSize() < all.getTotalSize());
        // called classes: system frames on top count for their caller, nothing is left out
        AllocationHotspotUpdateCommand called = (AllocationHotspotUpdateCommand) connection.getAllocationHotspots(
                Aggregation.METHOD, Liveness.ALL, (String) null, true, false);
        assertEquals(all.getTotalSize(), called.getTotalSize());
        // Asks the backtrace for the first hotspot, which the isEmpty check above guarantees.
        assertNotNull(connection.getAllocationHotspotBacktrace((ProfilingValue) all.getAllocationHotspots().get(0)));
    }

    @Test
    void allocationFilterTakesOnlyClassesAndArrays() {
        Descriptor[] thread = {connection.getDescriptor(1)};
        // The descriptor returned for 1 is not a class or array descriptor, so using it as a
        // filter must throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> connection.getAllocationTree(Aggregation.METHOD, Liveness.LIVE, thread, false));
    }

    @Test
    void payloadHotspotsAndBacktrace() {
        Collection hotspots = connection.getPayloadHotspots(Probes.SOCKET_READ, null, Aggregation.METHOD, ThreadStatus.ALL);
        assertFalse(hotspots.isEmpty());
        Hotspot first = (Hotspot) hotspots.iterator().next();
        // A payload hotspot's descriptor, looked up through the connection, must carry the probe
        // descriptor's text as its description.
        assertEquals(first.getProbeDescriptor().getText(), first.getDescriptor(connection).getDescription());
        assertNotNull(connection.getPayloadHotspotBacktrace(first));
        assertNotNull(connection.getProbeInfo());
    }

    @Test
    void heapUsage() {
        assertFalse(connection.getTotalHeapUsage().isEmpty());
        RecordedHeapUsageData recorded = (RecordedHeapUsageData) connection.getRecordedHeapUsage(false);
        // Both the total heap usage and the live recorded heap values must be non-empty after the
        // work.
        assertFalse(recorded.getHeapValuesLive().isEmpty());
    }

    @Test
    void descriptorsByIdAndType() {
        Descriptor booleans = connection.getDescriptorByType(HeapValueType.BOOLEAN_ARRAY, 0L);
        assertEquals("boolean[]", booleans.getDescription());
        // A second lookup of the same type must return the very same instance, not a rebuilt one.
        assertSame(booleans, connection.getDescriptorByType(HeapValueType.BOOLEAN_ARRAY, 0L));
        assertEquals("java.lang.Class", connection.getDescriptorByType(HeapValueType.CONCRETE_CLASS, 0L).getDescription());

        CpuHotspotsData byMethod = (CpuHotspotsData) connection.getCpuHotspots(null, Aggregation.METHOD, ThreadStatus.ALL, false);
        long method = ((ProfilingHotspot) byMethod.getHotspots().get(0)).getItem().getItemId();
        // The descriptor found by id must be the same object as the entry in the agent
        // connection's objects-by-id map for that method id.
        assertSame(connection.getAgentConnection().getObjectsById().get(method), connection.getDescriptorById(method));
        // a CLASS key names its class; with called classes the work's own class is a hotspot
        List<String> classes = new ArrayList<>();
        for (Object hotspot : ((CpuHotspotsData) connection.getCpuHotspots(null, Aggregation.CLASS, ThreadStatus.ALL, true)).getHotspots()) {
            // Each CLASS hotspot's item id must resolve to a ClassData, whose name is collected.
            classes.add(((ClassData) connection.getDescriptorById(((ProfilingHotspot) hotspot).getItem().getItemId())).getName());
        }
        // The collected names serve as the failure message, so a failed run shows which classes
        // were found.
        assertTrue(classes.contains(AgentConnectionQueriesTest.class.getName()), classes.toString());
    }
}
