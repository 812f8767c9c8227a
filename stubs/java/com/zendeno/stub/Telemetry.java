/*
 * Stand-in for the profiling agent (which runs inside the profiled JVM and is not available here).
 * Part of the loopback test agent under stubs/; never shipped.
 */
package com.zendeno.stub;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in's VM telemetry: every {@link #INTERVAL_MS} a sample of its management beans. The
 * twelve standard series are, in SamplesResponse's order: cpu (process CPU in percent of one core),
 * threads (live), gc (ms of GC in the interval), heap (used KB), classes (loaded), objects (pending
 * finalization), native (non-heap used KB), io (socket probe events in the interval), lock (blocked
 * threads), alloc (KB allocated by all threads in the interval), exception (0: not observable here),
 * other (waiting threads). One extra series per memory pool: its used KB.
 */
public class Telemetry
{
    public static final int INTERVAL_MS = 100;
    private static final int MAX_SAMPLES = 6000;

    /** One sample: tick, 12 standard values, one value per memory pool. */
    public static final class Sample
    {
        public final long time;
        public final int[] values;
        public final int[] pools;

        Sample(long time, int[] values, int[] pools)
        {
            this.time = time;
            this.values = values;
            this.pools = pools;
        }
    }

    private final Probes probes;
    private final List<Sample> samples = new ArrayList<>();
    private long lastCpu = -1, lastGc = -1, lastAllocated = -1, lastNanos;
    private int lastProbeEvents;

    Telemetry(Probes probes)
    {
        this.probes = probes;
    }

    /** The memory pools whose use forms the extra series. */
    public static List<MemoryPoolMXBean> pools()
    {
        return ManagementFactory.getMemoryPoolMXBeans();
    }

    public synchronized List<Sample> getSamples()
    {
        return new ArrayList<>(samples);
    }

    /** Takes one sample now. */
    synchronized void sample()
    {
        long nanos = System.nanoTime();
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        long cpu = os instanceof com.sun.management.OperatingSystemMXBean
                ? ((com.sun.management.OperatingSystemMXBean)os).getProcessCpuTime() : 0;
        long gc = 0;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            gc += Math.max(0, bean.getCollectionTime());
        }
        long allocated = 0;
        if (threads instanceof com.sun.management.ThreadMXBean) {
            for (long bytes : ((com.sun.management.ThreadMXBean)threads).getThreadAllocatedBytes(threads.getAllThreadIds())) {
                allocated += Math.max(0, bytes);
            }
        }
        int blocked = 0, waiting = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            Thread.State state = thread.getState();
            if (state == Thread.State.BLOCKED) {
                blocked++;
            } else if (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING) {
                waiting++;
            }
        }
        int probeEvents = probes.getEventCount();
        long elapsed = Math.max(1, nanos - lastNanos);
        int[] values = new int[12];
        values[0] = lastCpu < 0 ? 0 : (int)((cpu - lastCpu) * 100 / elapsed);
        values[1] = threads.getThreadCount();
        values[2] = lastGc < 0 ? 0 : (int)(gc - lastGc);
        values[3] = (int)(memory.getHeapMemoryUsage().getUsed() / 1024);
        values[4] = ManagementFactory.getClassLoadingMXBean().getLoadedClassCount();
        values[5] = memory.getObjectPendingFinalizationCount();
        values[6] = (int)(memory.getNonHeapMemoryUsage().getUsed() / 1024);
        values[7] = probeEvents - lastProbeEvents;
        values[8] = blocked;
        values[9] = lastAllocated < 0 ? 0 : (int)((allocated - lastAllocated) / 1024);
        values[10] = 0;
        values[11] = waiting;
        List<MemoryPoolMXBean> pools = pools();
        int[] poolValues = new int[pools.size()];
        for (int i = 0; i < poolValues.length; i++) {
            poolValues[i] = (int)(pools.get(i).getUsage().getUsed() / 1024);
        }
        lastCpu = cpu;
        lastGc = gc;
        lastAllocated = allocated;
        lastNanos = nanos;
        lastProbeEvents = probeEvents;
        samples.add(new Sample(AgentSession.ticks(), values, poolValues));
        if (samples.size() > MAX_SAMPLES) {
            samples.subList(0, MAX_SAMPLES / 2).clear();
        }
    }
}
