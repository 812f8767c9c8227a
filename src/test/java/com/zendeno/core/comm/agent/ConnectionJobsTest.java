/*
 * Exercises SecondaryConnection and RecordingConnection against a StubAgent that each test starts
 * in-process and closes afterwards. Every event a connection reports goes through the one listener
 * into heard, which tests read for timeouts, bad ports and version mismatches. The stub's
 * GET_MONITOR_ID handler stores the agent-side session of the connection that asked, so sessionOf
 * can read back what the agent holds: recording flags, uploaded values and object ids. The tests
 * cover failed connects, thread descriptors, recording switches, disconnect, a failure while
 * processing a reply, load-info answers, secondary-socket reads and resending after a CRC
 * mismatch.
 */
package com.zendeno.core.comm.agent;

import com.zendeno.agent.java.ClassesInfo;
import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.agent.java.PackageStats;
import com.zendeno.agent.java.TelemetrySecondaryData;
import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.data.ProfilingData;
import com.zendeno.core.comm.data.ProfilingDataResult;
import com.zendeno.core.comm.data.LoadInfo;
import com.zendeno.core.comm.event.CommEventType;
import com.zendeno.core.comm.request.DirectoryUploadRequest;
import com.zendeno.core.session.SessionBase;
import com.zendeno.stub.AgentSession;
import com.zendeno.stub.Probes;
import com.zendeno.stub.StubAgent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The connection jobs against the stand-in agent, started in-process.
 */
@Timeout(60)
class ConnectionJobsTest {

    private static final String HOST = "127.0.0.1";

    private StubAgent stub;
    /**
     * Events arrive on connection threads while the test thread reads and clears the list, so a
     * copy-on-write list is used.
     */
    private final List<CommEventType> heard = new CopyOnWriteArrayList<>();
    /**
     * Each event type is appended in arrival order, so tests can compare heard with an exact list.
     */
    private final ConnectionListener listener = heard::add;
    /** The stand-in's session of the last connection that sent GET_MONITOR_ID. */
    private final AtomicReference<AgentSession> session = new AtomicReference<>();

    @BeforeEach
    void startAgent() throws IOException {
        // A fresh stub per test keeps the handlers, announced version and CRC failures set by one
        // test from reaching the next.
        stub = StubAgent.start(0, 0);
        // GET_MONITOR_ID hands the test the stand-in's state of the asking connection
        stub.register(CommandType.GET_MONITOR_ID, (s, t, p, o) -> {
            // The session is stored before the reply is written, so by the time sendCommandSync
            // returns in sessionOf it holds the asking connection's session.
            session.set(s);
            o.writeLong(0);
            return 0;
        });
    }

    @AfterEach
    void stopAgent() {
        stub.close();
    }

    private AgentSession sessionOf(AgentConnection connection) {
        // Cleared first, so a session left from an earlier call cannot be returned if the handler
        // does not run for this connection.
        session.set(null);
        // The synchronous round trip makes the handler run before session is read.
        assertNotNull(connection.sendCommandSync(CommandType.GET_MONITOR_ID, null));
        return session.get();
    }

    private SecondaryConnection connect() throws IOException {
        // The null argument is the load-info handler; loadInfoHandlerAnswersTheAgent passes a
        // lambda in its place.
        return new SecondaryConnection(HOST, stub.getPort(), 5000, null, listener);
    }

    @Test
    void recordingConnectionSwitchesThreadRecordingOff() throws IOException {
        // RecordingConnection is given no port and finds the stub through this system property,
        // which the finally block clears for later tests in the JVM.
        System.setProperty("zendeno.agent.port", String.valueOf(stub.getPort()));
        try {
            RecordingConnection connection = new RecordingConnection();
            // The flag is read from the agent-side session, so it shows what the connection told
            // the agent.
            assertFalse(sessionOf(connection).isRecordingThreads());
            connection.disconnect();
        } finally {
            System.clearProperty("zendeno.agent.port");
        }
    }

    @Test
    void noAgentOnThePortThrowsAndIsHeard() throws IOException {
        int port;
        // Binding to port 0 yields a free port, and closing it right away leaves nothing listening
        // there.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // With nothing listening, the connect fails with an IOException and TIMED_OUT must be
        // among the events; the message prints them all.
        assertThrows(IOException.class, () -> new SecondaryConnection(HOST, port, 600, null, listener));
        assertTrue(heard.contains(CommEventType.TIMED_OUT), heard.toString());

        heard.clear();
        // 70000 is above the highest TCP port, 65535, so NO_VALID_PORT must be the only event
        // heard.
        assertThrows(IOException.class, () -> new SecondaryConnection(HOST, 70000, 600, null, listener));
        assertEquals(List.of(CommEventType.NO_VALID_PORT), heard);
    }

    @Test
    @Timeout(10)
    void silentAgentDoesNotBlockConnect() throws IOException {
        // This socket accepts at the OS level but never answers, so the handshake has to time out;
        // the method's 10-second timeout fails the test if the connect blocks instead.
        try (ServerSocket silent = new ServerSocket(0)) {
            assertThrows(IOException.class, () -> new SecondaryConnection(HOST, silent.getLocalPort(), 600, null, listener));
        }
        // Exactly one event is reported for the silent peer.
        assertEquals(1, heard.size());
    }

    @Test
    void wrongVersionIsReported() {
        // The stub announces a version the client does not accept, so the connect fails and
        // WRONG_LIBRARY_VERSION is the only event.
        stub.setAnnouncedVersion("35");
        assertThrows(IOException.class, this::connect);
        assertEquals(List.of(CommEventType.WRONG_LIBRARY_VERSION), heard);
    }

    @Test
    void threadInfosNameTheAgentsThreads() throws IOException {
        SecondaryConnection connection = connect();
        // The stub runs in this JVM, so its thread list includes the test thread, which is found
        // by name.
        Collection threads = connection.getThreadInfos();
        String name = Thread.currentThread().getName();
        ThreadInfo mine = null;
        for (Object thread : threads) {
            if (name.equals(((com.zendeno.core.classdump.ThreadInfoImpl) thread).getThreadName())) {
                mine = (ThreadInfo) thread;
            }
        }
        assertNotNull(mine, "no thread named " + name);
        // A descriptor fetched by thread id carries the thread's name as its description.
        assertEquals(name, connection.getDescriptor(mine.getThreadId().intValue()).getDescription());

        // a thread asked for before the client lists it, then renamed
        Thread late = new Thread(() -> {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
            }
        }, "late");
        late.start();
        // The id comes from the stub's session, so the client has a descriptor before any listing
        // has named this thread.
        com.zendeno.api.platform.descriptors.Descriptor descriptor = connection.getDescriptor((int) sessionOf(connection).objectId(late));
        assertNull(descriptor.getDescription());
        // The next listing fills in the description of the descriptor already handed out, and
        // after the rename another listing updates that same object.
        connection.getThreadInfos();
        assertEquals("late", descriptor.getDescription());
        late.setName("renamed");
        connection.getThreadInfos();
        assertEquals("renamed", descriptor.getDescription());
        late.interrupt();
        connection.close();
    }

    @Test
    void recordingIsSwitchedOnAndOff() throws IOException {
        SecondaryConnection connection = connect();
        connection.recordCpuData(true);
        connection.recordAllocations(true);
        // Both flags are checked on the agent side after each switch, first on and then off.
        AgentSession agentSession = sessionOf(connection);
        assertTrue(agentSession.isRecordingCpu());
        assertTrue(agentSession.isRecordingAllocations());
        connection.recordCpuData(false);
        connection.recordAllocations(false);
        agentSession = sessionOf(connection);
        assertFalse(agentSession.isRecordingCpu());
        assertFalse(agentSession.isRecordingAllocations());
        connection.close();
    }

    @Test
    void disconnectReturnsOnceTheEndIsReported() throws IOException {
        SecondaryConnection connection = connect();
        assertTrue(connection.isRunning());
        // Both CLOSED and CONNECTION_LOST must already be in heard when disconnect returns, so the
        // test checks without waiting.
        connection.disconnect();
        assertTrue(heard.containsAll(List.of(CommEventType.CLOSED, CommEventType.CONNECTION_LOST)), heard.toString());
    }

    @Test
    void aFailureWhileProcessingAResponseClosesTheSocket() throws Exception {
        SecondaryConnection connection = connect();
        // The stub's CPU flag for this session is used to tell whether it still holds the socket;
        // the test expects the flag to become false once the client closes the socket, as the
        // failure message says.
        connection.recordCpuData(true);
        AgentSession agentSession = sessionOf(connection);
        ((com.zendeno.core.comm.internal.AgentConnection) connection.getAgent()).setSession(new SessionBase() {
            public boolean handlesCommand(CommandType type, CustomSerializable parameters) {
                return false;
            }

            public ProfilingDataResult executeCommand(CommandType type, CustomSerializable parameters) {
                return null;
            }

            @Override
            public void processData(ProfilingData data) {
                throw new IllegalStateException("cannot process " + data.getCommandType());
            }
        });
        // Sent asynchronously, because the reply never completes normally.
        connection.sendCommand(CommandType.GET_MONITOR_ID, null);
        // Polls for up to 100 × 50 ms = 5 seconds for the stub to see the socket close.
        for (int i = 0; i < 100 && agentSession.isRecordingCpu(); i++) {
            Thread.sleep(50);
        }
        assertFalse(agentSession.isRecordingCpu(), "the stand-in still holds the socket");
    }

    @Test
    void loadInfoHandlerAnswersTheAgent() throws IOException {
        AtomicReference<LoadInfo> received = new AtomicReference<>();
        // The handler runs during the connect, so received is set by the time the constructor
        // returns; the request it returns is sent to the agent, whose session then holds its text
        // and number.
        SecondaryConnection connection = new SecondaryConnection(HOST, stub.getPort(), 5000, info -> {
            received.set(info);
            DirectoryUploadRequest answer = new DirectoryUploadRequest();
            answer.setNumber(7);
            answer.setText("classes of " + info.getName());
            answer.setLabel("upload");
            return answer;
        }, listener);
        assertTrue(received.get().isAvailable());
        assertFalse(received.get().getLoadedClasses().isEmpty());
        AgentSession agentSession = sessionOf(connection);
        assertEquals("classes of " + received.get().getName(), agentSession.getUploadText());
        assertEquals(7, agentSession.getUploadNumber());
        connection.close();
    }

    @Test
    void secondarySocketAndProbes() throws IOException {
        SecondaryConnection connection = connect();
        assertEquals(37, connection.connectAndHandshake());
        // The second socket goes to the stub's secondary port, which readSecondaryData reads from.
        connection.openSocket(HOST, stub.getSecondaryPort());
        // Of codes 1 to 5, every code returns data except 3, which returns null.
        for (int code = 1; code <= 5; code++) {
            assertEquals(code != 3, connection.readSecondaryData(code) != null, "code " + code);
        }
        TelemetrySecondaryData telemetry = (TelemetrySecondaryData) connection.readSecondaryData(1);
        assertTrue(telemetry.getTimeStamp() > 0 && !telemetry.getValues().isEmpty());
        PackageStats.Entry lang = null;
        for (PackageStats.Entry entry : ((PackageStats) connection.readSecondaryData(2)).getEntries()) {
            // The last entry named java.lang is kept; if there is none, lang stays null and the
            // next line fails with a NullPointerException.
            lang = "java.lang".equals(entry.getPackageName()) ? entry : lang;
        }
        assertTrue(lang.getClassCount() > 0 && lang.getInstanceCount() > 0);
        ClassesInfo classes = (ClassesInfo) connection.readSecondaryData(4);
        assertTrue(classes.getClassCount() > 0 && classes.getClassId(0) != 0 && classes.getClassName(0) != null);
        assertNotNull(connection.getProbeMetaData(Probes.SOCKET_READ));
        assertTrue(connection.isRunning());
        connection.close();
    }

    @Test
    void unknownSecondaryCodeThrows() throws IOException {
        SecondaryConnection connection = connect();
        connection.openSocket(HOST, stub.getSecondaryPort());
        // A code the stub does not answer makes the read throw and reports UNRECOVERABLE_ERROR.
        assertThrows(IOException.class, () -> connection.readSecondaryData(9));
        assertTrue(heard.contains(CommEventType.UNRECOVERABLE_ERROR));
    }

    @Test
    void crcMismatchIsResentAfterResync() throws IOException {
        SecondaryConnection connection = connect();
        // With CRC failures set on the stub, the thread listing must still return data, and the
        // round trip that follows shows the connection still works.
        stub.failNextCrc(2);
        assertFalse(connection.getThreadInfos().isEmpty());
        assertNotNull(sessionOf(connection));
        connection.close();
    }
}
