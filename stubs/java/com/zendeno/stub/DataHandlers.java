/*
 * Stand-in for the profiling agent (which runs inside the profiled JVM and is not available here).
 * Part of the loopback test agent under stubs/; never shipped.
 */
package com.zendeno.stub;

import com.zendeno.agent.java.DumpCreator;
import com.zendeno.agent.util.CommInputStream;
import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.classdump.Labeled;
import com.zendeno.core.classdump.TelemetryType;
import com.zendeno.core.comm.CommandType;

import java.io.IOException;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The other agent data: telemetry, VM and probe state, probe events and telemetries,
 * thread dumps, the method graph, the class table, parameter data, the JFALCON_* commands and the
 * heap usage by class.
 */
final class DataHandlers
{
    private DataHandlers()
    {
    }

    static void register(StubAgent agent)
    {
        agent.register(CommandType.TELEMETRY_DATA, DataHandlers::telemetry);
        agent.register(CommandType.GET_VM_STATE, DataHandlers::vmState);
        agent.register(CommandType.GET_PROBE_EVENT_DATA, DataHandlers::probeEvents);
        agent.register(CommandType.GET_PROBE_TELEMETRIES_DATA, DataHandlers::probeTelemetries);
        agent.register(CommandType.THREAD_DUMP, DataHandlers::threadDump);
        agent.register(CommandType.METHOD_GRAPH, DataHandlers::methodGraph);
        // SuccessMessage: no body; the class block has every loaded class
        agent.register(CommandType.GET_CLASSES, (s, t, p, o) -> CommandHandler.STREAMED | CommandHandler.REPLAYABLE);
        agent.register(CommandType.GET_PARAMETER_DATA, DataHandlers::parameterData);
        agent.register(CommandType.JFALCON_JVMTI_RECORD, (s, t, p, o) -> {
            if (p.available() > 0) {
                s.monitorRecording = p.readBoolean();
            }
            o.writeBoolean(s.monitorRecording);
            return 0;
        });
        agent.register(CommandType.JFALCON_HEAP_HISTO, (s, t, p, o) -> {
            List<JvmInfo.HistoLine> lines = JvmInfo.classHistogram();
            o.writeInt(lines.size());
            for (JvmInfo.HistoLine line : lines) {
                new DumpCreator.HistoEntry(line.className, line.count, line.bytes).write(o);
            }
            return 0;
        });
        agent.register(CommandType.JFALCON_THREAD_DUMP, (s, t, p, o) -> {
            StringBuilder text = new StringBuilder();
            for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
                text.append(info);
            }
            byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
            o.writeInt(bytes.length);
            o.write(bytes);
            return 0;
        });
        agent.register(CommandType.GET_MONITOR_ID, DataHandlers::monitorId);
        agent.register(CommandType.TOTAL_HEAP_USAGE, (s, t, p, o) -> {
            writeHeapStats(s, o, JvmInfo.classHistogram());
            return 0;
        });
        agent.register(CommandType.HEAP_USAGE, DataHandlers::heapUsage);
        agent.register(CommandType.GET_TRACES, DataHandlers::traces);
        agent.register(CommandType.GET_METHOD_STATISTICS, DataHandlers::methodStatistics);
        agent.register(CommandType.MONITOR_USAGE_STATS, DataHandlers::monitorStatistics);
        agent.register(CommandType.MONITOR_USAGE_CURRENT, (s, t, p, o) -> {
            List<Sampler.Sample> samples = s.getMonitorSamples();
            List<long[]> all = monitorPeriods(s, samples);
            List<long[]> open = new ArrayList<>();
            for (long[] period : all) {
                if (period[1] == Long.MAX_VALUE) {
                    open.add(period);
                }
            }
            writeMonitorRecords(s, o, open, samples);
            return CommandHandler.PERSISTENT;
        });
        agent.register(CommandType.MONITOR_USAGE_HISTORY, DataHandlers::monitorHistory);
        agent.register(CommandType.GET_EXECUTION_SITES, DataHandlers::executionSites);
    }

    /**
     * The blocked/waiting periods in the monitor samples: {start, end (Long.MAX_VALUE while open),
     * blocking 0/1, sample index}; consecutive samples of one thread on one monitor form a period.
     */
    private static List<long[]> monitorPeriods(AgentSession session, List<Sampler.Sample> samples)
    {
        long latest = 0;
        for (Sampler.Sample sample : samples) {
            latest = Math.max(latest, sample.time);
        }
        Map<String, long[]> current = new LinkedHashMap<>();
        List<long[]> periods = new ArrayList<>();
        long step = Sampler.INTERVAL_TICKS * 3;
        for (int i = 0; i < samples.size(); i++) {
            Sampler.Sample sample = samples.get(i);
            String key = session.objectId(sample.thread) + "/" + sample.lockClass + "@" + sample.lockHash + "/" + sample.state;
            long[] period = current.get(key);
            if (period == null || sample.time - period[1] > step) {
                period = new long[] {sample.time, sample.time, sample.state == Sampler.BLOCKED ? 1 : 0, i};
                current.put(key, period);
                periods.add(period);
            } else {
                period[1] = sample.time;
            }
        }
        for (long[] period : periods) {
            period[1] = period[1] >= latest ? Long.MAX_VALUE : period[1] + Sampler.INTERVAL_TICKS;
        }
        return periods;
    }

    /**
     * {true, MonitorRecord}* false. A record: long start, long end, boolean blocking, long monitor id,
     * long thread id, long owner thread id, long class id, boolean named [UTF class name] (named on the
     * first record of its class in this reply).
     */
    private static void writeMonitorRecords(AgentSession session, CommOutputStream out, List<long[]> periods,
            List<Sampler.Sample> samples) throws IOException
    {
        java.util.Set<String> named = new java.util.HashSet<>();
        for (long[] period : periods) {
            Sampler.Sample sample = samples.get((int)period[3]);
            out.writeBoolean(true);
            out.writeLong(period[0]);
            out.writeLong(period[1]);
            out.writeBoolean(period[2] == 1);
            out.writeLong(session.monitorId(sample.lockClass, sample.lockHash));
            out.writeLong(session.objectId(sample.thread));
            out.writeLong(session.objectId(sample.lockOwner));
            out.writeLong(session.classId(sample.lockClass));
            boolean first = named.add(sample.lockClass);
            out.writeBoolean(first);
            if (first) {
                out.writeUTF(sample.lockClass);
            }
        }
        out.writeBoolean(false);
    }

    /**
     * MonitorSnapshot (persistent): the periods that ended since the previous history request, then the
     * open ones (replaced by the next reply), int open periods, int ended periods so far.
     */
    private static int monitorHistory(AgentSession session, CommandType type, CommInputStream params, CommOutputStream out)
            throws IOException
    {
        List<long[]> ended = new ArrayList<>();
        List<long[]> open = new ArrayList<>();
        long sentUpTo = session.monitorHistorySent;
        int endedTotal = 0;
        List<Sampler.Sample> samples = session.getMonitorSamples();
        for (long[] period : monitorPeriods(session, samples)) {
            if (period[1] == Long.MAX_VALUE) {
                open.add(period);
            } else {
                endedTotal++;
                if (period[1] > sentUpTo) {
                    ended.add(period);
                    session.monitorHistorySent = Math.max(session.monitorHistorySent, period[1]);
                }
            }
        }
        writeMonitorRecords(session, out, ended, samples);
        writeMonitorRecords(session, out, open, samples);
        out.writeInt(open.size());
        out.writeInt(endedTotal);
        return CommandHandler.PERSISTENT;
    }

    /**
     * EntryListMessage: per live thread {true, long thread id, call chain (TreeNode layout: outermost
     * frame, its only child the next frame, ..., innermost; id method, short line, long 0, int 1)}* false.
     */
    private static int executionSites(AgentSession session, CommandType type, CommInputStream params, CommOutputStream out)
            throws IOException
    {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = e.getValue();
            if (stack.length == 0) {
                continue;
            }
            out.writeBoolean(true);
            out.writeLong(session.objectId(e.getKey()));
            writeChain(session, out, stack, stack.length - 1);
        }
        out.writeBoolean(false);
        return CommandHandler.STREAMED | CommandHandler.REPLAYABLE;
    }

    private static void writeChain(AgentSession session, CommOutputStream out, StackTraceElement[] stack, int index)
            throws IOException
    {
        if (index > 0) {
            out.write(1);
            writeChain(session, out, stack, index - 1);
        }
        out.write(0);
        out.writeId(session.methodId(stack[index]));
        out.writeShort(Math.max(0, stack[index].getLineNumber()));
        out.writeLong(0);
        out.writeInt(1);
    }

    /**
     * RecordsResponse: the probe events (socket reads and writes) of this JVM as traces: int n,
     * n x RecordItem (id thread, long start, long end, UTF "probe: payload"), int n, n x int descriptor
     * id of each item's probe.
     */
    private static int traces(AgentSession session, CommandType type, CommInputStream params, CommOutputStream out)
            throws IOException
    {
        List<Probes.Event> events = session.getAgent().getProbes().getEvents();
        out.writeInt(events.size());
        for (Probes.Event event : events) {
            out.writeId(session.objectId(event.thread));
            out.writeLong(event.start);
            out.writeLong(event.start + event.duration);
            out.writeUTF(event.probe + ": " + event.payload + " (" + event.bytes + " bytes)");
        }
        out.writeInt(events.size());
        for (Probes.Event event : events) {
            out.writeInt(session.descriptorId(event.probe));
        }
        return CommandHandler.STREAMED | CommandHandler.REPLAYABLE;
    }

    /**
     * EntryListResponse from the CPU samples: {true, id method, long ticks on stack, int samples}* false.
     */
    private static int methodStatistics(AgentSession session, CommandType type, CommInputStream params, CommOutputStream out)
            throws IOException
    {
        for (Map.Entry<Long, long[]> e : methodTimes(session, null).entrySet()) {
            out.writeBoolean(true);
            out.writeId(e.getKey());
            out.writeLong(e.getValue()[0]);
            out.writeInt((int)e.getValue()[2]);
        }
        out.writeBoolean(false);
        return CommandHandler.STREAMED | CommandHandler.REPLAYABLE;
    }

    /**
     * FilteredListResponse from the monitor samples, per monitor class: {true, id class, UTF name,
     * int monitors, long ticks blocked, long ticks waiting, boolean false}* false.
     */
    private static int monitorStatistics(AgentSession session, CommandType type, CommInputStream params, CommOutputStream out)
            throws IOException
    {
        Map<String, long[]> classes = new LinkedHashMap<>();
        Map<String, java.util.Set<Integer>> monitors = new HashMap<>();
        for (Sampler.Sample sample : session.getMonitorSamples()) {
            long[] c = classes.computeIfAbsent(sample.lockClass, k -> new long[2]);
            c[sample.state == Sampler.BLOCKED ? 0 : 1] += sample.weight;
            monitors.computeIfAbsent(sample.lockClass, k -> new java.util.HashSet<>()).add(sample.lockHash);
        }
        for (Map.Entry<String, long[]> e : classes.entrySet()) {
            out.writeBoolean(true);
            out.writeId(session.classId(e.getKey()));
            out.writeUTF(e.getKey());
            out.writeInt(monitors.get(e.getKey()).size());
            out.writeLong(e.getValue()[0]);
            out.writeLong(e.getValue()[1]);
            out.writeBoolean(false);
        }
        out.writeBoolean(false);
        return CommandHandler.REPLAYABLE;
    }

    /**
     * SamplesResponse: int t, t x (int TelemetryType code, UTF label, long max) (one per memory pool),
     * int samples, int extra (= t), samples x (long tick, 12 x int, extra x int), int n, n x Record (bookmarks). The
     * samples taken since the previous TELEMETRY_DATA of this session.
     */
    private static int telemetry(AgentSession session, CommandType type, CommInputStream params, CommOutputStream out)
            throws IOException
    {
        List<MemoryPoolMXBean> pools = Telemetry.pools();
        out.writeInt(pools.size());
        for (MemoryPoolMXBean pool : pools) {
            out.writeInt(TelemetryType.SIZE.getCode());
            out.writeUTF(pool.getName());
            long max = pool.getUsage().getMax();
            out.writeLong(max < 0 ? pool.getUsage().getCommitted() / 1024 : max / 1024);
        }
        long since = session.lastTelemetry;
        List<Telemetry.Sample> samples = new ArrayList<>();
        for (Telemetry.Sample sample : session.getAgent().getTelemetry().getSamples()) {
            if (sample.time > since) {
                samples.add(sample);
            }
        }
        if (!samples.isEmpty()) {
            session.lastTelemetry = samples.get(samples.size() - 1).time;
        }
        out.writeInt(samples.size());
        out.writeInt(pools.size());
        for (Telemetry.Sample sample : samples) {
            out.writeLong(sample.time);
            for (int value : sample.values) {
                out.writeInt(value);
            }
            for (int i = 0; i < pools.size(); i++) {
                out.writeInt(i < sample.pools.length ? sample.pools[i] : 0);
            }
        }
        session.writeRecords(out);
        return 0;
    }

    /**
     * ProbeStatusResponse: int VmKind code (0), 13 booleans (recording = CPU recording, eventRecording =
     * probe events, sampling = true, flagEnd = false, enabled = true, L = allocation recording,
     * M = thread recording, N = monitor recording, profilingEnabled = true, F..I = false), boolean true,
     * {true, UTF probe, 4 booleans}* false, {true, id thread being sampled}* false, long session start
     * tick, long 0 (time offset: ticks count from this JVM's start).
     */
    private static int vmState(AgentSession session, CommandType type, CommInputStream params, CommOutputStream out)
            throws IOException
    {
        out.writeInt(0);
        out.writeBoolean(session.recordCpu);
        out.writeBoolean(true);
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeBoolean(true);
        out.writeBoolean(session.recordAllocations);
        out.writeBoolean(session.recordThreads);
        out.writeBoolean(session.monitorRecording);
        out.writeBoolean(true);
        for (int i = 0; i < 4; i++) {
            out.writeBoolean(false);
        }
        out.writeBoolean(true);
        List<Probes.Event> events = session.getAgent().getProbes().getEvents();
        for (String[] probe : Probes.DESCRIPTIONS) {
            boolean seen = false;
            for (Probes.Event event : events) {
                seen |= event.probe.equals(probe[0]);
            }
            out.writeBoolean(true);
            out.writeUTF(probe[0]);
            out.writeBoolean(true);
            out.writeBoolean(seen);
            out.writeBoolean(true);
            out.writeBoolean(seen);
        }
        out.writeBoolean(false);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            out.writeBoolean(true);
            out.writeId(session.objectId(thread));
        }
        out.writeBoolean(false);
        out.writeLong(session.getStartTick());
        out.writeLong(0L);
        return CommandHandler.STREAMED | CommandHandler.REPLAYABLE;
    }

    /**
     * ProbeSnapshotData: the stacks of the probe events since the previous request as a tree
     * ({true, id method, short line, subtree}* false, int n, n x int location id), then
     * {true, int descriptor id, int location id, id thread, long start, long duration}* false, then
     * {true, int descriptor id, UTF probe name}* false for the probes of those events.
     */
    private static int probeEvents(AgentSession session, CommandType type, CommInputStream params, CommOutputStream out)
            throws IOException
    {
        List<Probes.Event> events = session.getAgent().getProbes().getEventsFrom(session.nextProbeEvent);
        if (!events.isEmpty()) {
            session.nextProbeEvent = events.get(events.size() - 1).index + 1;
        }
        StackNode root = new StackNode(0, (short)0);
        int[] locations = new int[events.size()];
        for (int i = 0; i < events.size(); i++) {
            StackNode node = root;
            StackTraceElement[] stack = events.get(i).stack;
            for (int f = stack.length - 1; f >= 0; f--) {
                node = node.child(session.methodId(stack[f]), (short)stack[f].getLineNumber());
            }
            locations[i] = session.locationId(stack);
            node.locations.add(locations[i]);
        }
        root.write(out);
        for (int i = 0; i < events.size(); i++) {
            Probes.Event event = events.get(i);
            out.writeBoolean(true);
            out.writeInt(session.descriptorId(event.probe));
            out.writeInt(locations[i]);
            out.writeId(session.objectId(event.thread));
            out.writeLong(event.start);
            out.writeLong(event.duration);
        }
        out.writeBoolean(false);
        for (String probe : events.stream().map(e -> e.probe).distinct().toArray(String[]::new)) {
            out.writeBoolean(true);
            out.writeInt(session.descriptorId(probe));
            out.writeUTF(probe);
        }
        out.writeBoolean(false);
        return 0;
    }

    /** A stack tree written in StackTreeNode's layout. */
    static final class StackNode
    {
        final long methodId;
        final short line;
        final Map<String, StackNode> children = new LinkedHashMap<>();
        final List<Integer> locations = new ArrayList<>();

        StackNode(long methodId, short line)
        {
            this.methodId = methodId;
            this.line = line;
        }

        StackNode child(long id, short line)
        {
            return children.computeIfAbsent(id + ":" + line, k -> new StackNode(id, line));
        }

        void write(CommOutputStream out) throws IOException
        {
            for (StackNode child : children.values()) {
                out.writeBoolean(true);
                out.writeId(child.methodId);
                out.writeShort(child.line);
                child.write(out);
            }
            out.writeBoolean(false);
            out.writeInt(locations.size());
            for (int location : locations) {
                out.writeInt(location);
            }
        }
    }

    /**
     * ProbeTelemetryData: per probe (telemetry id = its descriptor id) the time it took per
     * {@link Telemetry#INTERVAL_MS} since the previous request: {true, int id, int n, n x (long tick, long ticks spent)}* false.
     */
    private static int probeTelemetries(AgentSession session, CommandType type, CommInputStream params, CommOutputStream out)
            throws IOException
    {
        List<Probes.Event> events = session.getAgent().getProbes().getEventsFrom(session.nextProbeTelemetry);
        if (!events.isEmpty()) {
            session.nextProbeTelemetry = events.get(events.size() - 1).index + 1;
        }
        long bucket = Telemetry.INTERVAL_MS * Labeled.TICKS_PER_MS;
        for (String[] probe : Probes.DESCRIPTIONS) {
            Map<Long, Long> series = new java.util.TreeMap<>();
            for (Probes.Event event : events) {
                if (event.probe.equals(probe[0])) {
                    series.merge((event.start / bucket + 1) * bucket, event.duration, Long::sum);
                }
            }
            out.writeBoolean(true);
            out.writeInt(session.descriptorId(probe[0]));
            out.writeInt(series.size());
            for (Map.Entry<Long, Long> e : series.entrySet()) {
                out.writeLong(e.getKey());
                out.writeLong(e.getValue());
            }
        }
        out.writeBoolean(false);
        return 0;
    }

    /**
     * CallGroupsResponse (persistent): {true, id thread, {true, long call id, {true, id method, short line}* false}* false}* false,
     * frames innermost first. The call id is the hash of the stack, so threads at the same stack form one group.
     */
    private static int threadDump(AgentSession session, CommandType type, CommInputStream params, CommOutputStream out)
            throws IOException
    {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            out.writeBoolean(true);
            out.writeId(session.objectId(e.getKey()));
            out.writeBoolean(true);
            out.writeLong(java.util.Arrays.hashCode(e.getValue()));
            for (StackTraceElement frame : e.getValue()) {
                out.writeBoolean(true);
                out.writeId(session.methodId(frame));
                out.writeShort(frame.getLineNumber());
            }
            out.writeBoolean(false);
            out.writeBoolean(false);
        }
        out.writeBoolean(false);
        return CommandHandler.PERSISTENT;
    }

    /**
     * Per method of the CPU samples {ticks on stack, ticks in callees, samples}; with {@code edges}, also
     * per call "caller>callee" {ticks, samples}.
     */
    private static Map<Long, long[]> methodTimes(AgentSession session, Map<String, long[]> edges)
    {
        Map<Long, long[]> nodes = new LinkedHashMap<>();
        for (Sampler.Sample sample : session.getCpuSamples()) {
            long tick = sample.weight;
            StackTraceElement[] stack = sample.stack;
            long callee = 0;
            java.util.Set<Long> seen = new java.util.HashSet<>();
            for (int i = 0; i < stack.length; i++) {
                long id = session.methodId(stack[i]);
                if (seen.add(id)) {
                    long[] node = nodes.computeIfAbsent(id, k -> new long[3]);
                    node[0] += tick;
                    node[1] += i == 0 ? 0 : tick;
                    node[2]++;
                }
                if (callee != 0 && edges != null) {
                    long[] edge = edges.computeIfAbsent(id + ">" + callee, k -> new long[2]);
                    edge[0] += tick;
                    edge[1]++;
                }
                callee = id;
            }
        }
        return nodes;
    }

    /**
     * ObjectListResponse from the CPU samples: {byte 1, id caller, id callee, long ticks, int samples}* 0,
     * {byte 1, id method, long total ticks, long ticks in callees, int samples}* 0.
     */
    private static int methodGraph(AgentSession session, CommandType type, CommInputStream params, CommOutputStream out)
            throws IOException
    {
        Map<String, long[]> edges = new LinkedHashMap<>();
        Map<Long, long[]> nodes = methodTimes(session, edges);
        for (Map.Entry<String, long[]> e : edges.entrySet()) {
            String[] ids = e.getKey().split(">");
            out.write(1);
            out.writeId(Long.parseLong(ids[0]));
            out.writeId(Long.parseLong(ids[1]));
            out.writeLong(e.getValue()[0]);
            out.writeInt((int)e.getValue()[1]);
        }
        out.write(0);
        for (Map.Entry<Long, long[]> e : nodes.entrySet()) {
            out.write(1);
            out.writeId(e.getKey());
            out.writeLong(e.getValue()[0]);
            out.writeLong(e.getValue()[1]);
            out.writeInt((int)e.getValue()[2]);
        }
        out.write(0);
        return CommandHandler.STREAMED | CommandHandler.REPLAYABLE;
    }

    /**
     * DirectoryUploadRequest: int number, int length, UTF-8 bytes: what the client's load-info
     * handler uploaded at handshake, or else (number 0) this JVM's input arguments.
     */
    private static int parameterData(AgentSession session, CommandType type, CommInputStream params, CommOutputStream out)
            throws IOException
    {
        String text = session.getUploadText();
        int number = session.getUploadNumber();
        if (text == null) {
            text = String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments());
            number = 0;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(number);
        out.writeInt(bytes.length);
        out.write(bytes);
        return 0;
    }

    /**
     * LongResponse: the id of the monitor that a thread of this JVM is blocked on or waits for (the
     * thread given as id parameter, if any), 0 if there is none or the id names no thread.
     */
    private static int monitorId(AgentSession session, CommandType type, CommInputStream params, CommOutputStream out)
            throws IOException
    {
        boolean any = params.available() < session.getIdSize();
        Object wanted = any ? null : session.object(params.readId());
        Map<Long, Thread> threads = new HashMap<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            threads.put(thread.getId(), thread);
        }
        long id = 0;
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, false)) {
            LockInfo lock = info.getLockInfo();
            Thread thread = threads.get(info.getThreadId());
            if (lock != null && (any || wanted == thread)) {
                id = session.monitorId(lock.getClassName(), lock.getIdentityHashCode());
                break;
            }
        }
        out.writeLong(id);
        return 0;
    }

    /** InstanceCountData's list: {byte 1, int HeapValueType code, id class, long count, long bytes}* 0. */
    static void writeHeapStats(AgentSession session, CommOutputStream out, List<JvmInfo.HistoLine> lines) throws IOException
    {
        for (JvmInfo.HistoLine line : lines) {
            out.write(1);
            int code = ProfilingHandlers.heapValueType(line.className);
            out.writeInt(code);
            out.writeId(code > HeapValueType.OBJECT_ARRAY.getCode() ? 0 : session.classId(line.className));
            out.writeLong(line.count);
            out.writeLong(line.bytes);
        }
        out.write(0);
    }

    /**
     * RecordedHeapUsageData: the live list, then the garbage-collected list, per class since allocation
     * recording started (from the class histograms then and now): growth as live, shrinkage as collected.
     */
    private static int heapUsage(AgentSession session, CommandType type, CommInputStream params, CommOutputStream out)
            throws IOException
    {
        List<JvmInfo.HistoLine> now = JvmInfo.classHistogram();
        Map<String, JvmInfo.HistoLine> before = new HashMap<>();
        for (JvmInfo.HistoLine line : session.getHistogramAtStart()) {
            before.put(line.className, line);
        }
        List<JvmInfo.HistoLine> live = new ArrayList<>();
        List<JvmInfo.HistoLine> collected = new ArrayList<>();
        for (JvmInfo.HistoLine line : now) {
            JvmInfo.HistoLine old = before.remove(line.className);
            long count = line.count - (old == null ? 0 : old.count);
            long bytes = line.bytes - (old == null ? 0 : old.bytes);
            if (count > 0) {
                live.add(new JvmInfo.HistoLine(line.className, count, bytes));
            } else if (count < 0) {
                collected.add(new JvmInfo.HistoLine(line.className, -count, -bytes));
            }
        }
        for (JvmInfo.HistoLine old : before.values()) {
            collected.add(old);
        }
        writeHeapStats(session, out, live);
        writeHeapStats(session, out, collected);
        return 0;
    }
}
