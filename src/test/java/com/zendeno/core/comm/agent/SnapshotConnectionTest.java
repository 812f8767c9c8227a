package com.zendeno.core.comm.agent;

import com.zendeno.api.platform.parameters.Aggregation;
import com.zendeno.api.platform.parameters.Liveness;
import com.zendeno.api.platform.parameters.ThreadStatus;
import com.zendeno.core.classdump.HeapStats;
import com.zendeno.core.classdump.ThreadInfo2;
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
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Snapshots saved by the stand-in agent and opened as connections.
 */
@Timeout(60)
class SnapshotConnectionTest {

    static final class Marker {
    }

    @TempDir
    static File dir;
    private static StubAgent stub;
    private static RecordingConnection live;
    private static File saved;
    private static List<Object> liveAnswers;
    private static final List<Object> kept = new ArrayList<>();

    @BeforeAll
    static void recordAndSave() throws Exception {
        stub = StubAgent.start(0, 0);
        System.setProperty("zendeno.agent.port", String.valueOf(stub.getPort()));
        live = new RecordingConnection();
        live.recordCpuData(true);
        live.recordAllocations(true);
        for (long until = System.currentTimeMillis() + 500; System.currentTimeMillis() < until; ) {
            kept.add(new Marker());
            kept.add(String.valueOf(kept.size() * 31L));
        }
        live.recordCpuData(false);
        live.recordAllocations(false);
        liveAnswers = answers(live);

        saved = new File(dir, "saved.jps");
        com.zendeno.core.comm.internal.AgentConnection agent = (com.zendeno.core.comm.internal.AgentConnection) live.getAgent();
        assertTrue(agent.saveSnapshot(saved, new SnapshotOptions()));
        agent.waitForPendingEvents();
    }

    @AfterAll
    static void stop() {
        live.close();
        stub.close();
    }

    /** Payload hotspots' texts, then CPU hotspots and tree, allocation tree and hotspots, heap usage, threads. */
    private static List<Object> answers(AgentConnection connection) {
        List<Object> answers = new ArrayList<>();
        Set<String> payloads = new TreeSet<>();
        for (Object hotspot : connection.getPayloadHotspots(Probes.SOCKET_READ, null, Aggregation.METHOD, ThreadStatus.ALL)) {
            payloads.add(hotspot.toString().substring(0, hotspot.toString().indexOf(':')));
        }
        answers.add(payloads);
        CpuHotspotsData cpu = (CpuHotspotsData) connection.getCpuHotspots(null, Aggregation.METHOD, ThreadStatus.ALL, false);
        answers.add(cpu.getTotalTime() + " " + cpu.getRoot());
        List<String> methods = new ArrayList<>();
        for (Object hotspot : cpu.getHotspots()) {
            methods.add(String.valueOf(((TreeNode) hotspot).getDescriptor(connection)));
        }
        answers.add(methods);
        answers.add(connection.getCpuTree(null, Aggregation.METHOD, ThreadStatus.ALL).toString());
        answers.add(connection.getAllocationTree(Aggregation.METHOD, Liveness.ALL, (String) null, false).toString());
        answers.add(((AllocationHotspotUpdateCommand) connection.getAllocationHotspots(Aggregation.METHOD, Liveness.ALL,
                (String) null, false, false)).getDataSet().toString());
        answers.add(markers(connection.getTotalHeapUsage()));
        answers.add(markers(((RecordedHeapUsageData) connection.getRecordedHeapUsage(false)).getHeapValuesLive()));
        TreeMap<Long, String> threads = new TreeMap<>();
        for (Object thread : connection.getThreadInfos()) {
            ThreadInfo2 info = (ThreadInfo2) thread;
            threads.put(info.getThreadId(), info.getName() + " " + info.getThreadStartTime());
        }
        answers.add(threads);
        return answers;
    }

    private static long markers(Collection heapValues) {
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
        SnapshotResponse status = (SnapshotResponse) live.sendCommandSync(CommandType.JFALCON_GET_SNAPSHOT, null);
        assertEquals(SnapshotStatus.ERROR_OK, status.getStatus());
        assertNotNull(SnapshotReader.open(status.getFile()));
        assertTrue(status.getFile().delete());
        JFalconDataSet dataSet = (JFalconDataSet) live.sendCommandSync(CommandType.JFALCON_DATA_SET, null);
        assertEquals(SnapshotStatus.ERROR_OK, dataSet.getStatus());
        assertTrue(dataSet.isRecordingComplete());
        assertTrue(dataSet.getFile().delete());

        SnapshotHandlers.corruptNextChecksum();
        StatusResponse corrupt = (StatusResponse) live.sendCommandSync(CommandType.JFALCON_GET_SNAPSHOT, null);
        assertEquals(SnapshotStatus.ERROR_CRC, corrupt.getStatus());
        corrupt.getFile().delete();
    }

    @Test
    void snapshotAnswersAsTheAgentDidWhenSaved() throws Exception {
        SnapshotConnection snapshot = new SnapshotConnection(saved, null);
        try {
            snapshot.recordCpuData(true);
            snapshot.recordAllocations(true);
            List<Object> answers = answers(snapshot);
            assertEquals(liveAnswers.subList(1, liveAnswers.size()), answers.subList(1, answers.size()));
            assertTrue((Long) answers.get(6) > 0);
            // the agent's own socket reads went on until it saved the snapshot
            Set<String> livePayloads = (Set<String>) liveAnswers.get(0);
            assertFalse(livePayloads.isEmpty());
            assertTrue(((Set<String>) answers.get(0)).containsAll(livePayloads));
        } finally {
            snapshot.close();
        }
    }

    @Test
    void fileThatIsNoSnapshotIsRefused() throws IOException {
        File other = new File(dir, "other.jps");
        Files.writeString(other.toPath(), "no snapshot");
        IOException e = assertThrows(IOException.class, () -> new SnapshotConnection(other, null));
        assertEquals("The file \"" + other + "\" does not have a valid snapshot file format.", e.getMessage());
    }
}
