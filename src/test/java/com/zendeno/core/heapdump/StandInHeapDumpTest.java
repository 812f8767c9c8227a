/*
 * Starts a StubAgent before each test and connects to it over a SecondaryConnection on the
 * loopback address, then sends HEAP_DUMP and related commands through that connection. The dump
 * file named in each response is opened with ThreadHeapReader or ProfilerHeapReader, attached to
 * the live agent connection. The tests look for specific roots and follow their fields. Handlers
 * registered on the stub replace its replies, either to send a bad dump or to mark the session as
 * JVMPI.
 */
package com.zendeno.core.heapdump;

import com.zendeno.core.classdump.FieldInfo;
import com.zendeno.core.classdump.HeapItemDump;
import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.ConnectionSettings;
import com.zendeno.core.comm.agent.SecondaryConnection;
import com.zendeno.core.comm.data.HeapDumpFileResponse;
import com.zendeno.core.comm.data.SnapshotStatus;
import com.zendeno.core.comm.data.StringFlagResponse;
import com.zendeno.core.comm.internal.AgentConnection;
import com.zendeno.core.comm.request.FlagRequest;
import com.zendeno.core.heapdump.v1.ProfilerHeapReader;
import com.zendeno.core.heapdump.v2.ThreadHeapReader;
import com.zendeno.stub.CommandHandler;
import com.zendeno.stub.StubAgent;
import com.zendeno.stub.heap.HeapHandlers;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Heap dumps taken from the stand-in agent over a live connection and opened with the reader of
 * the format it writes.
 */
@Timeout(120)
class StandInHeapDumpTest {

    @TempDir
    File dir;
    private StubAgent stub;
    private SecondaryConnection connection;

    @BeforeEach
    void connect() throws IOException {
        stub = StubAgent.start(0, 0);
        connection = new SecondaryConnection("127.0.0.1", stub.getPort(), 5000, null);
    }

    /**
     * The connection is closed before the agent it talks to.
     */
    @AfterEach
    void close() {
        connection.close();
        stub.close();
    }

    /** The value of an item's field by name (instance field order). */
    private static Object field(HeapItemDump item, String name) {
        // An item's references follow getAllInstanceFields order, so a field's index picks its
        // value; a missing name fails the test instead of returning null.
        List<FieldInfo> fields = item.getClassInfo().getAllInstanceFields();
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equals(name)) {
                return item.getReferences().get(i);
            }
        }
        throw new AssertionError("no field " + name + " in " + item.getClassInfo().getName());
    }

    @Test
    void inlineDumpReadsWithThreadRootsAndLiveValues() throws IOException {
        // The response names the dump file, and its status must be ERROR_OK before the file is
        // read.
        HeapDumpFileResponse response = (HeapDumpFileResponse) connection.sendCommandSync(CommandType.HEAP_DUMP, new FlagRequest(false));
        assertEquals(SnapshotStatus.ERROR_OK, response.getStatus());
        // The agent connection passed here is what getHeapItem with true uses to fill values from
        // the live VM, as the checks below rely on.
        ThreadHeapReader reader = new ThreadHeapReader(response.getFile(), (AgentConnection) connection.getAgent(), new DumpOptions(), 0,
                ConnectionSettings.NONE, 0, dir);
        assertTrue(reader.read());

        boolean frameRoot = false;
        boolean currentThread = false;
        // Each root's index maps back through toExternalId to the live object the stub holds,
        // which is how the current thread is recognised.
        for (HeapReference root : (List<HeapReference>) reader.getRecords()) {
            Object live = stub.object(reader.toExternalId(root.getIndex()));
            HeapItemDump item = reader.getHeapItem(root.getIndex(), true);
            if (root.getKind() == ReferenceKind.JAVA_FRAME && item.getClassInfo().getName().equals("com.zendeno.stub.AgentSession")) {
                // the frame that took the dump: its thread, and an int field fetched from the live VM
                assertEquals("stub-agent-session", ((Thread) stub.object(root.getThreadId())).getName());
                assertEquals(8, field(item, "idSize"));
                frameRoot = true;
            }
            if (root.getKind() == ReferenceKind.THREAD_OBJECT && live == Thread.currentThread()) {
                // thread -> name (String) -> value (byte[]) with its elements fetched from the live VM
                HeapItemDump name = reader.getHeapItem(((Long) field(item, "name")).intValue(), true);
                HeapItemDump value = reader.getHeapItem(((Long) field(name, "value")).intValue(), true);
                // The byte array's elements come back as Byte values; the comparison with the
                // ISO-8859-1 bytes of the name holds when every char of the name fits in one byte.
                byte[] bytes = new byte[value.getReferences().size()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (Byte) value.getReferences().get(i);
                }
                assertArrayEquals(Thread.currentThread().getName().getBytes(StandardCharsets.ISO_8859_1), bytes);
                currentThread = true;
            }
        }
        // Both roots must have been found, since the loop on its own would pass with neither.
        assertTrue(frameRoot && currentThread);
    }

    @Test
    void inlineDumpWithWrongChecksumIsReported() throws IOException {
        // Replaces the stub's HEAP_DUMP handler with one that writes a fixed reply followed by the
        // method and class blocks; the client reports that reply as ERROR_CRC.
        stub.register(CommandType.HEAP_DUMP, (s, t, p, o) -> {
            o.writeInt(1);
            o.writeLong(3);
            o.write(new byte[]{1, 2, 3});
            o.writeInt(0);
            s.writeMethodBlock(o);
            s.writeClassBlock(o);
            return CommandHandler.PERSISTENT;
        });
        HeapDumpFileResponse response = (HeapDumpFileResponse) connection.sendCommandSync(CommandType.HEAP_DUMP, new FlagRequest(false));
        assertEquals(SnapshotStatus.ERROR_CRC, response.getStatus());
    }

    @Test
    void jvmpiDumpByPathCarriesValuesAndHprofDumpNamesItsFile() throws IOException {
        // the session reports a JVMPI VM: its dump comes in format 1, primitive values included
        stub.register(CommandType.GET_MONITOR_ID, (s, t, p, o) -> {
            s.getAttributes().put(HeapHandlers.JVMPI, Boolean.TRUE);
            o.writeLong(0);
            return 0;
        });
        // Sending GET_MONITOR_ID runs the handler registered above, so the session carries the
        // JVMPI attribute before HEAP_DUMP is sent.
        connection.sendCommandSync(CommandType.GET_MONITOR_ID, null);
        HeapDumpFileResponse response = (HeapDumpFileResponse) connection.sendCommandSync(CommandType.HEAP_DUMP, new FlagRequest(true));
        assertEquals(SnapshotStatus.ERROR_OK, response.getStatus());
        // The dump from a JVMPI session is read as format 1 by ProfilerHeapReader.
        ProfilerHeapReader reader = new ProfilerHeapReader(response.getFile(), (AgentConnection) connection.getAgent(), new DumpOptions(), 0,
                ConnectionSettings.NONE, 0, dir);
        assertTrue(reader.read());
        boolean frameRoot = false;
        for (HeapReference root : (List<HeapReference>) reader.getRecords()) {
            // getHeapItem with false reads values from the file alone, so the idSize of 8 checked
            // here comes from the dump itself.
            HeapItemDump item = reader.getHeapItem(root.getIndex(), false);
            if (root.getKind() == ReferenceKind.JAVA_FRAME && item.getClassInfo().getName().equals("com.zendeno.stub.AgentSession")) {
                assertEquals(8, field(item, "idSize"));
                frameRoot = true;
            }
        }
        assertTrue(frameRoot);

        // HPROF_DUMP answers with an enabled flag and a file name; the file is deleted afterwards
        // so the test leaves nothing behind.
        StringFlagResponse hprof = (StringFlagResponse) connection.sendCommandSync(CommandType.HPROF_DUMP, null);
        assertTrue(hprof.isEnabled());
        new File(hprof.getName()).delete();
    }
}
