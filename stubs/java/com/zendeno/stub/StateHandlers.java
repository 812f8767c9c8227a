/*
 * Stand-in for the profiling agent (which runs inside the profiled JVM and is not available here).
 * Part of the loopback test agent under stubs/; never shipped.
 */
package com.zendeno.stub;

import com.zendeno.agent.util.CommInputStream;
import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.core.comm.CommandType;
import com.zendeno.stub.heap.HeapHandlers;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Connection-level commands: the load information of the handshake, GET_STATE,
 * GET_PROBE_DESCRIPTIONS, THREAD_DESCRIPTIONS and the SET_RECORD_* switches.
 */
final class StateHandlers
{
    /** RecordingType id the stand-in reports: 3 = sampling. */
    static final int RECORDING_SAMPLING = 3;
    /** ConnectionState id: 1 = INITIALIZED. */
    static final int STATE_INITIALIZED = 1;

    private StateHandlers()
    {
    }

    static void register(StubAgent agent)
    {
        agent.register(CommandType.GET_STATE, StateHandlers::getState);
        agent.register(CommandType.GET_PROBE_DESCRIPTIONS, StateHandlers::probeDescriptions);
        agent.register(CommandType.THREAD_DESCRIPTIONS, (s, t, p, o) -> {
            writeThreads(s, o);
            return CommandHandler.STREAMED | CommandHandler.REPLAYABLE;
        });
        agent.register(CommandType.SET_RECORD_CPU, (s, t, p, o) -> {
            boolean on = readSites(p);
            if (on && !s.recordCpu) {
                s.clearCpu();
            }
            if (on != s.recordCpu) {
                s.addRecord(on ? "CPU recording started" : "CPU recording stopped");
            }
            s.recordCpu = on;
            return CommandHandler.NO_REPLY;
        });
        agent.register(CommandType.SET_RECORD_ALLOC, (s, t, p, o) -> {
            boolean on = readSites(p);
            if (on && !s.recordAllocations) {
                s.clearAllocations();
            }
            if (on != s.recordAllocations) {
                s.addRecord(on ? "Allocation recording started" : "Allocation recording stopped");
            }
            s.recordAllocations = on;
            return CommandHandler.NO_REPLY;
        });
        agent.register(CommandType.SET_RECORD_THREAD, (s, t, p, o) -> {
            s.recordThreads = p.readBoolean();
            return CommandHandler.NO_REPLY;
        });
    }

    /** AsyncSitesRequest: boolean enabled, int n, n x int site id; returns enabled. */
    private static boolean readSites(CommInputStream p) throws IOException
    {
        boolean enabled = p.readBoolean();
        int n = p.readInt();
        for (int i = 0; i < n; i++) {
            p.readInt();
        }
        return enabled;
    }

    /**
     * LoadInfo (the handshake, sent before the client's upload request): header, UTF name,
     * boolean available=true, attach (started in a running JVM), nowait (the JVM never waits for a
     * client), arrayAllocation (arrays are recorded), lazyLoad and bytecodeRewrite (neither is done),
     * long free metaspace, {true, UTF loaded class}* false, boolean details=false.
     */
    static void writeLoadInfo(AgentSession session, CommOutputStream out) throws IOException
    {
        long now = AgentSession.ticks();
        out.writeLong(now);
        out.writeInt(0);
        out.writeUTF(ManagementFactory.getRuntimeMXBean().getName());
        out.writeBoolean(true);
        out.writeBoolean(true);
        out.writeBoolean(true);
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeBoolean(false);
        long free = -1;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getName().contains("Metaspace") && !pool.getName().contains("Compressed")) {
                long max = pool.getUsage().getMax();
                free = max < 0 ? -1 : max - pool.getUsage().getUsed();
            }
        }
        out.writeLong(free);
        for (String name : JvmInfo.loadedClassNames()) {
            out.writeBoolean(true);
            out.writeUTF(name);
        }
        out.writeBoolean(false);
        out.writeBoolean(false);
    }

    /** GET_STATE body (JVMPI while the session writes format-1 dumps); the common header is written by the session. */
    private static int getState(AgentSession session, CommandType type, CommInputStream params, CommOutputStream out)
            throws IOException
    {
        params.readBoolean();
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        out.writeInt(STATE_INITIALIZED);
        out.writeBoolean(Boolean.TRUE.equals(session.getAttributes().get(HeapHandlers.JVMPI)));
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeUTF(runtime.getVmName());
        out.writeUTF(runtime.getVmVersion());
        out.writeLong(runtime.getStartTime());
        out.writeLong(session.getAgent().getStartTime());
        out.writeLong(0L);
        out.writeInt(RECORDING_SAMPLING);
        out.writeBoolean(false);
        out.writeLong(session.getAgent().getSessionId());
        // a file the client deletes if it can read it: then both share a file system
        File probe = File.createTempFile("stubagent", ".tmp");
        session.setSharedFileProbe(probe);
        out.writeUTF(probe.getAbsolutePath());
        return 0;
    }

    /** PayloadData: boolean enabled, {true, UTF name, UTF display name, UTF description}* false. */
    private static int probeDescriptions(AgentSession session, CommandType type, CommInputStream params, CommOutputStream out)
            throws IOException
    {
        out.writeBoolean(true);
        for (String[] probe : Probes.DESCRIPTIONS) {
            out.writeBoolean(true);
            out.writeUTF(probe[0]);
            out.writeUTF(probe[1]);
            out.writeUTF(probe[2]);
        }
        out.writeBoolean(false);
        return 0;
    }

    /**
     * ThreadsResponse after the header: {byte 1, ThreadInfoImpl}* byte 0, int n, n x Record (bookmarks: long tick, UTF text). A thread:
     * id, UTF name, UTF group, UTF parent group, long creation, long start, long end (0 while alive),
     * long cpu ticks, int n, n x (byte state, long tick), id parent (0), int 0 entries. Live threads
     * and the dead ones whose states were recorded.
     */
    static void writeThreads(AgentSession session, CommOutputStream out) throws IOException
    {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        long now = AgentSession.ticks();
        Set<Thread> threads = new LinkedHashSet<>(Thread.getAllStackTraces().keySet());
        threads.addAll(session.getRecordedThreads());
        for (Thread thread : threads) {
            ThreadGroup group = thread.getThreadGroup();
            long first = session.getAgent().firstSeen(thread, now);
            List<long[]> states = session.getThreadStates(thread);
            out.write(1);
            out.writeId(session.objectId(thread));
            out.writeUTF(thread.getName());
            out.writeUTF(group == null ? "" : group.getName());
            out.writeUTF(group == null || group.getParent() == null ? "" : group.getParent().getName());
            out.writeLong(first);
            out.writeLong(first);
            out.writeLong(thread.isAlive() ? 0L : now);
            long cpu = bean.isThreadCpuTimeSupported() ? bean.getThreadCpuTime(thread.getId()) : -1;
            out.writeLong(cpu < 0 ? 0 : cpu / 100);
            out.writeInt(states.size());
            for (long[] state : states) {
                out.write((int)state[0]);
                out.writeLong(state[1]);
            }
            out.writeId(0);
            out.writeInt(0);
        }
        out.write(0);
        session.writeRecords(out);
    }
}
