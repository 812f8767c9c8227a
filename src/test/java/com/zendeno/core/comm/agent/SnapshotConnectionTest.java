/*
 * Records CPU and allocation data through a RecordingConnection to a StubAgent once for the whole
 * class, saves it as a snapshot file, and checks that a SnapshotConnection opened on that file
 * answers the same queries with identical results. answers runs a fixed sequence of queries and
 * collects their printable results in a list whose positions matter, because the tests compare the
 * list whole and by index. The stub, the live connection, the saved file and the live answers are
 * static, set up once in recordAndSave and closed in stop. Further tests cover the snapshot and
 * data-set commands, a corrupted checksum, saving into a missing directory and refusing a file
 * that is not a snapshot.
 */
package com.zendeno.core.comm.agent;

import com.zendeno.api.platform.parameters.Aggregation;
import com.zendeno.api.platform.parameters.Liveness;
import com.zendeno.api.platform.parameters.ThreadStatus;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.classdump.HeapStats;
import com.zendeno.core.classdump.ThreadInfoImpl;
import com.zendeno.core.classdump.TreeNode;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.data.AllocationHotspotUpdateCommand;
import com.zendeno.core.comm.data.CpuHotspotsData;
import com.zendeno.core.comm.data.JFalconDataSet;
import com.zendeno.core.comm.data.RecordedHeapUsageData;
import com.zendeno.core.comm.data.SnapshotResponse;
import com.zendeno.core.comm.data.SnapshotStatus;
import com.zendeno.core.comm.data.StatusResponse;
import com.zendeno.core.snapshot.SnapshotOptions;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.stub.Probes;
import com.zendeno.stub.StubAgent;
import com.zendeno.stub.snapshot.SnapshotHandlers;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Snapshots saved by the stand-in agent and opened as connections.
 */
@Timeout(60)
class SnapshotConnectionTest {

    /**
     * Instances of this class are counted by class id in the heap usage answers.
     */
    static final class Marker {
    }

    /**
     * A static temp directory is shared by all tests of the class and holds the saved snapshot.
     */
    @TempDir
    static File dir;
    private static StubAgent stub;
    private static RecordingConnection live;
    private static File saved;
    private static List<Object> liveAnswers;
    /**
     * Static, so the markers stay reachable and show up as live instances when the snapshot is
     * saved.
     */
    private static final List<Object> kept = new ArrayList<>();

    @BeforeAll
    static void recordAndSave() throws Exception {
        stub = StubAgent.start(0, 0);
        // RecordingConnection finds the stub through this property.
        System.setProperty("zendeno.agent.port", String.valueOf(stub.getPort()));
        live = new RecordingConnection();
        live.recordCpuData(true);
        live.recordAllocations(true);
        // Allocates for 500 ms while both recordings run, one Marker and one String per pass, so
        // the CPU and allocation data are not empty.
        for (long until = System.currentTimeMillis() + 500; System.currentTimeMillis() < until; ) {
            kept.add(new Marker());
            kept.add(String.valueOf(kept.size() * 31L));
        }
        live.recordCpuData(false);
        live.recordAllocations(false);
        // Taken after recording stops and before the save, so the snapshot should hold the same
        // state.
        liveAnswers = answers(live);

        saved = new File(dir, "saved.jps");
        com.zendeno.core.comm.internal.AgentConnection agent = (com.zendeno.core.comm.internal.AgentConnection) live.getAgent();
        assertTrue(agent.saveSnapshot(saved, new SnapshotOptions()));
        // Waits for pending events after the save, before any test reads the file.
        agent.waitForPendingEvents();
    }

    @AfterAll
    static void stop() {
        live.close();
        stub.close();
    }

    /**
     * CPU hotspots of all threads, of this thread with a backtrace, by class; CPU tree; allocation tree;
     * allocation hotspots, of byte arrays with a backtrace; heap usage; the handshake's socket reads and writes; threads.
     */
    private static List<Object> answers(AgentConnection connection) {
        List<Object> answers = new ArrayList<>();
        List<Object> current = new ArrayList<>();
        // current holds only this thread's info and is used to narrow the second CPU hotspot
        // query.
        for (Object thread : connection.getThreadInfos()) {
            if (((ThreadInfoImpl) thread).getName().equals(Thread.currentThread().getName())) {
                current.add(thread);
            }
        }
        // Index 0 is all threads by method, 1 the hotspot method names, 2 this thread, 3 a
        // backtrace, 4 by class; 5 and 6 are the CPU and allocation trees, 7 and 8 the allocation
        // hotspots, 9 their backtrace, and 10 and 11 the Marker counts.
        CpuHotspotsData cpu = (CpuHotspotsData) connection.getCpuHotspots(null, Aggregation.METHOD, ThreadStatus.ALL, false);
        answers.add(cpu.getTotalTime() + " " + cpu.getRoot());
        List<String> methods = new ArrayList<>();
        for (Object hotspot : cpu.getHotspots()) {
            methods.add(String.valueOf(((TreeNode) hotspot).getDescriptor(connection)));
        }
        answers.add(methods);
        cpu = (CpuHotspotsData) connection.getCpuHotspots(current, Aggregation.METHOD, ThreadStatus.ALL, false);
        answers.add(cpu.getTotalTime() + " " + cpu.getRoot());
        // get(0) throws if this thread has no hotspot, which fails the recording step.
        answers.add(String.valueOf(connection.getCpuHotspotBacktrace((ProfilingValue) cpu.getHotspots().get(0))));
        cpu = (CpuHotspotsData) connection.getCpuHotspots(null, Aggregation.CLASS, ThreadStatus.ALL, false);
        answers.add(cpu.getTotalTime() + " " + cpu.getRoot());
        answers.add(connection.getCpuTree(null, Aggregation.METHOD, ThreadStatus.ALL).toString());
        answers.add(connection.getAllocationTree(Aggregation.METHOD, Liveness.ALL, (String) null, false).toString());
        answers.add(((AllocationHotspotUpdateCommand) connection.getAllocationHotspots(Aggregation.METHOD, Liveness.ALL,
                (String) null, false, false)).getDataSet().toString());
        AllocationHotspotUpdateCommand arrays = (AllocationHotspotUpdateCommand) connection.getAllocationHotspots(
                Aggregation.METHOD, Liveness.ALL, "\\[B", false, false);
        answers.add(arrays.getDataSet().toString());
        answers.add(String.valueOf(connection.getAllocationHotspotBacktrace((ProfilingValue) arrays.getAllocationHotspots().get(0))));
        // markers returns -1 when no Marker entry is present, so a missing class differs from a
        // count of zero.
        answers.add(markers(connection.getTotalHeapUsage()));
        answers.add(markers(((RecordedHeapUsageData) connection.getRecordedHeapUsage(false)).getHeapValuesLive()));
        // the agent's socket I/O goes on until it saves the snapshot, that of its handshake does not
        for (String probe : new String[] {Probes.SOCKET_READ, Probes.SOCKET_WRITE}) {
            for (Object hotspot : connection.getPayloadHotspots(probe, null, Aggregation.METHOD, ThreadStatus.ALL)) {
                if (hotspot.toString().startsWith("handshake:")) {
                    answers.add(hotspot.toString());
                }
            }
        }
        // Keyed by thread id in a TreeMap, so the order of the threads is the same for the live
        // and snapshot answers.
        TreeMap<Long, String> threads = new TreeMap<>();
        for (Object thread : connection.getThreadInfos()) {
            ThreadInfoImpl info = (ThreadInfoImpl) thread;
            threads.put(info.getThreadId(), info.getName() + " " + info.getThreadStartTime());
        }
        answers.add(threads);
        return answers;
    }

    private static long markers(Collection heapValues) {
        // The stub's id for the Marker class is matched against each HeapStats class id.
        long markerId = stub.objectId(Marker.class);
        for (Object value : heapValues) {
            if (((HeapStats) value).getClassId() == markerId) {
                return ((HeapStats) value).getInstanceCount();
            }
        }
        return -1;
    }

    @Test
    void agentDeliversSnapshots() throws Exception {
        assertTrue(saved.length() > 0);
        // The snapshot file from the agent must open with SnapshotReader and is deleted
        // afterwards.
        SnapshotResponse status = (SnapshotResponse) live.sendCommandSync(CommandType.JFALCON_GET_SNAPSHOT, null);
        assertEquals(SnapshotStatus.ERROR_OK, status.getStatus());
        assertNotNull(SnapshotReader.open(status.getFile()));
        assertTrue(status.getFile().delete());
        // The data set must report that the recording is complete.
        JFalconDataSet dataSet = (JFalconDataSet) live.sendCommandSync(CommandType.JFALCON_DATA_SET, null);
        assertEquals(SnapshotStatus.ERROR_OK, dataSet.getStatus());
        assertTrue(dataSet.isRecordingComplete());
        assertTrue(dataSet.getFile().delete());

        // The next snapshot reply comes back with ERROR_CRC, and its file is still removed.
        SnapshotHandlers.corruptNextChecksum();
        StatusResponse corrupt = (StatusResponse) live.sendCommandSync(CommandType.JFALCON_GET_SNAPSHOT, null);
        assertEquals(SnapshotStatus.ERROR_CRC, corrupt.getStatus());
        corrupt.getFile().delete();

        com.zendeno.core.comm.internal.AgentConnection agent = (com.zendeno.core.comm.internal.AgentConnection) live.getAgent();
        // Saving into a directory that does not exist still returns true, and afterwards the live
        // connection still lists threads.
        assertTrue(agent.saveSnapshot(new File(dir, "missing/saved.jps"), new SnapshotOptions()));
        agent.waitForPendingEvents();
        assertFalse(live.getThreadInfos().isEmpty());
    }

    @Test
    void snapshotAnswersAsTheAgentDidWhenSaved() throws Exception {
        SnapshotConnection snapshot = new SnapshotConnection(saved, null);
        try {
            // Recording is switched on here as it was on the live connection before its answers
            // were taken.
            snapshot.recordCpuData(true);
            snapshot.recordAllocations(true);
            List<Object> answers = answers(snapshot);
            assertEquals(liveAnswers, answers);
            // Index 10 is the Marker count of the total heap usage, which must be positive.
            assertTrue((Long) answers.get(10) > 0);
            // each pair asked with other parameters got other answers
            assertNotEquals(answers.get(0), answers.get(2));
            assertNotEquals(answers.get(0), answers.get(4));
            // Index 7 holds every allocation hotspot and index 8 only the byte arrays.
            assertNotEquals(answers.get(7), answers.get(8));
            // Indexes 12 and 13 are the first two handshake entries of the socket probes.
            assertNotEquals(answers.get(12), answers.get(13));
            // The snapshot answers a package aggregation with null.
            assertNull(snapshot.getCpuHotspots(null, Aggregation.PACKAGE, ThreadStatus.ALL, false));
        } finally {
            snapshot.close();
        }
    }

    @Test
    void fileThatIsNoSnapshotIsRefused() throws IOException {
        File other = new File(dir, "other.jps");
        Files.writeString(other.toPath(), "no snapshot");
        IOException e = assertThrows(IOException.class, () -> new SnapshotConnection(other, null));
        // The message names the file's path in quotes.
        assertEquals("The file \"" + other + "\" does not have a valid snapshot file format.", e.getMessage());
    }
}
