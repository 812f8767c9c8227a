/*
 * Stand-in for the profiling agent (which runs inside the profiled JVM and is not available here).
 * Part of the loopback test agent under stubs/; never shipped.
 */
package com.zendeno.stub;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Samples the stacks of the stand-in's own threads on a timer while a session records CPU data,
 * thread states or allocations, and hands each round to those sessions.
 */
public class Sampler implements Runnable
{
    public static final int INTERVAL_MS = 5;
    /** The sampling interval in ticks of 100 ns: the time one sample stands for. */
    public static final long INTERVAL_TICKS = INTERVAL_MS * 10000L;
    /** Thread state codes as the client's ThreadStatus reads them. */
    public static final byte RUNNABLE = 63, BLOCKED = 64, WAITING = 65, NET_IO = 66;

    /** One thread in one sampling round. */
    public static final class Sample
    {
        public final Thread thread;
        public final byte state;
        public final StackTraceElement[] stack;
        public final long time;
        /** Bytes this JVM allocated for this sample object and for its copy of the stack. */
        long size, stackSize;
        /** For a blocked or waiting thread: the monitor's class name and identity hash, and the owning thread; else null. */
        public String lockClass;
        public int lockHash;
        public Thread lockOwner;

        Sample(Thread thread, byte state, StackTraceElement[] stack, long time)
        {
            this.thread = thread;
            this.state = state;
            this.stack = stack;
            this.time = time;
        }
    }

    private final Iterable<AgentSession> sessions;
    private volatile boolean closed;
    /** Where the last round's objects were allocated. */
    private StackTraceElement[] lastSite = new StackTraceElement[0];

    private final Telemetry telemetry;

    Sampler(Iterable<AgentSession> sessions, Telemetry telemetry)
    {
        this.sessions = sessions;
        this.telemetry = telemetry;
    }

    void close()
    {
        closed = true;
    }

    @Override
    public void run()
    {
        int rounds = 0;
        while (!closed) {
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (rounds++ % (Telemetry.INTERVAL_MS / INTERVAL_MS) == 0) {
                telemetry.sample();
            }
            List<AgentSession> recording = new ArrayList<>();
            for (AgentSession session : sessions) {
                if (session.recordAllocations || session.isRecordingMonitors()) {
                    recording.add(session);
                }
            }
            if (!recording.isEmpty()) {
                List<Sample> round = sample();
                StackTraceElement[] site = lastSite;
                for (AgentSession session : recording) {
                    session.addSamples(round, site);
                }
            }
        }
    }

    /** Samples every live thread of this JVM except the sampler itself. */
    public List<Sample> sample()
    {
        long now = AgentSession.ticks();
        StackTraceElement[] site = Thread.currentThread().getStackTrace();
        lastSite = java.util.Arrays.copyOfRange(site, 1, site.length);
        List<Sample> round = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread thread = e.getKey();
            if (thread == Thread.currentThread()) {
                continue;
            }
            byte state = state(thread, e.getValue());
            // the sample keeps its own copy of the stack, so that the bytes of both are measured
            long before = AgentSession.allocatedBytes();
            StackTraceElement[] stack = e.getValue().clone();
            long between = AgentSession.allocatedBytes();
            Sample sample = new Sample(thread, state, stack, now);
            sample.size = AgentSession.allocatedBytes() - between;
            sample.stackSize = between - before;
            round.add(sample);
        }
        addLocks(round);
        return Collections.unmodifiableList(round);
    }

    private static void addLocks(List<Sample> round)
    {
        Map<Long, Thread> byId = new java.util.HashMap<>();
        List<Sample> waiting = new ArrayList<>();
        for (Sample sample : round) {
            byId.put(sample.thread.getId(), sample.thread);
            if (sample.state == BLOCKED || sample.state == WAITING) {
                waiting.add(sample);
            }
        }
        long[] ids = new long[waiting.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = waiting.get(i).thread.getId();
        }
        java.lang.management.ThreadInfo[] infos = ManagementFactory.getThreadMXBean().getThreadInfo(ids);
        for (int i = 0; i < ids.length; i++) {
            java.lang.management.LockInfo lock = infos[i] == null ? null : infos[i].getLockInfo();
            if (lock != null) {
                Sample sample = waiting.get(i);
                sample.lockClass = lock.getClassName();
                sample.lockHash = lock.getIdentityHashCode();
                sample.lockOwner = byId.get(infos[i].getLockOwnerId());
            }
        }
    }

    /** The client's thread state code of a thread, NET_IO for a runnable thread in socket I/O. */
    public static byte state(Thread thread, StackTraceElement[] stack)
    {
        switch (thread.getState()) {
            case BLOCKED:
                return BLOCKED;
            case WAITING:
            case TIMED_WAITING:
                return WAITING;
            default:
                for (int i = 0; i < Math.min(stack.length, 4); i++) {
                    String c = stack[i].getClassName();
                    if (c.startsWith("sun.nio.ch.") || c.startsWith("java.net.") || c.startsWith("sun.net.")) {
                        return NET_IO;
                    }
                }
                return RUNNABLE;
        }
    }
}
