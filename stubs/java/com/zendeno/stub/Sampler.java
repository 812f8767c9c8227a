/*
 * Stand-in for the profiling agent (which runs inside the profiled JVM and is not available here).
 * Part of the loopback test agent under stubs/; never shipped.
 */
package com.zendeno.stub;

import com.zendeno.core.classdump.Labeled;

import java.lang.management.LockInfo;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Samples the stacks of the stand-in's own threads on a timer while a session records CPU data,
 * thread states or allocations, and hands each round to those sessions.
 */
public class Sampler implements Runnable
{
    public static final int INTERVAL_MS = 5;
    /** The sampling interval in ticks of 100 ns: the time the first sample of a recording stands for. */
    public static final long INTERVAL_TICKS = INTERVAL_MS * Labeled.TICKS_PER_MS;
    /** Thread state codes as the client's ThreadStatus reads them. */
    public static final byte RUNNABLE = 63, BLOCKED = 64, WAITING = 65, NET_IO = 66;

    /** One thread in one sampling round. */
    public static final class Sample
    {
        public final Thread thread;
        public final byte state;
        public final StackTraceElement[] stack;
        public final long time;
        /** The time this sample stands for: the ticks since the round before. */
        public final long weight;
        /** Bytes this JVM allocated for this sample object and for its copy of the stack. */
        long size, stackSize;
        /** For a blocked or waiting thread: the monitor's class name and identity hash, and the owning thread; else null. */
        public String lockClass;
        public int lockHash;
        public Thread lockOwner;

        Sample(Thread thread, byte state, StackTraceElement[] stack, long time, long weight)
        {
            this.thread = thread;
            this.state = state;
            this.stack = stack;
            this.time = time;
            this.weight = weight;
        }
    }

    private final Iterable<AgentSession> sessions;
    private volatile boolean closed;
    /** Where the last round's objects were allocated. */
    private StackTraceElement[] lastSite = new StackTraceElement[0];
    /** When the last round was taken, 0 if none since recording started. */
    private long lastRound;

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
            } else {
                lastRound = 0;
            }
        }
    }

    /**
     * Samples every live thread of this JVM except the sampler itself: its stack, state and monitor
     * as one ThreadInfo has them, weighted by the time since the round before.
     */
    public List<Sample> sample()
    {
        long now = AgentSession.ticks();
        long weight = lastRound == 0 ? INTERVAL_TICKS : now - lastRound;
        lastRound = now;
        StackTraceElement[] site = Thread.currentThread().getStackTrace();
        lastSite = java.util.Arrays.copyOfRange(site, 1, site.length);
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        while (group.getParent() != null) {
            group = group.getParent();
        }
        Thread[] threads = new Thread[group.activeCount() + 16];
        long[] ids = new long[group.enumerate(threads)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = threads[i].getId();
        }
        ThreadInfo[] infos = AgentSession.THREADS.getThreadInfo(ids, Integer.MAX_VALUE);
        List<Sample> round = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            if (threads[i] == Thread.currentThread() || infos[i] == null) {
                continue;
            }
            byte state = state(infos[i].getThreadState(), infos[i].getStackTrace());
            // the sample keeps its own copy of the stack, so that the bytes of both are measured
            long before = AgentSession.allocatedBytes();
            StackTraceElement[] stack = infos[i].getStackTrace().clone();
            long between = AgentSession.allocatedBytes();
            Sample sample = new Sample(threads[i], state, stack, now, weight);
            sample.size = AgentSession.allocatedBytes() - between;
            sample.stackSize = between - before;
            LockInfo lock = infos[i].getLockInfo();
            if (lock != null && (state == BLOCKED || state == WAITING)) {
                sample.lockClass = lock.getClassName();
                sample.lockHash = lock.getIdentityHashCode();
                for (int j = 0; j < ids.length; j++) {
                    if (ids[j] == infos[i].getLockOwnerId()) {
                        sample.lockOwner = threads[j];
                    }
                }
            }
            round.add(sample);
        }
        return Collections.unmodifiableList(round);
    }

    /** The client's thread state code of a thread state, NET_IO for a runnable thread in socket I/O. */
    public static byte state(Thread.State threadState, StackTraceElement[] stack)
    {
        switch (threadState) {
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
