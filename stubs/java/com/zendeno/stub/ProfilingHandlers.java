/*
 * Stand-in for the profiling agent (which runs inside the profiled JVM and is not available here).
 * Part of the loopback test agent under stubs/; never shipped.
 */
package com.zendeno.stub;

import com.zendeno.agent.util.CommInputStream;
import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.comm.CommandType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * CPU, allocation and payload data from the stand-in's sampled stacks, the allocations it
 * makes while allocation recording is on, and its probe events. Trees use TreeNode's stream layout:
 * {byte 1, child subtree | byte 2}* byte 0, then id, short line, long time, int count; invocation
 * trees add PayloadNode's four empty sections (4 x boolean false). Times in trees and hotspots are
 * microseconds; allocation "times" are bytes.
 */
final class ProfilingHandlers
{
    /** ScopeType ids (any other: by class). */
    static final int METHOD = 0, PACKAGE = 2;
    /** ThreadState ids. */
    static final int ALL_STATES = 4, RUNNING = 1, SLEEPING = 2, BLOCKING = 3, NET_IO_STATE = 5;
    /** ObjectScope ids. */
    static final int LIVE = 1, GCED = 2;

    private ProfilingHandlers()
    {
    }

    static void register(StubAgent agent)
    {
        agent.register(CommandType.HOTSPOT_TREE_UPDATE, ProfilingHandlers::profile);
        agent.register(CommandType.INVOCATION_TREE_UPDATE, ProfilingHandlers::profile);
        agent.register(CommandType.EXPAND_HOTSPOT_NODE, (s, t, p, o) -> backtrace(s, p, o, cpuStacks(s, filter(s, "cpu"))));
        agent.register(CommandType.EXPAND_INVOCATION_NODE, ProfilingHandlers::expandInvocation);
        agent.register(CommandType.ALLOCATION_HOTSPOT_UPDATE, ProfilingHandlers::profile);
        agent.register(CommandType.ALLOCATION_UPDATE, ProfilingHandlers::profile);
        agent.register(CommandType.EXPAND_ALLOCATION_HOTSPOT_NODE,
                (s, t, p, o) -> backtrace(s, p, o, allocationStacks(s, filter(s, "alloc"))));
        agent.register(CommandType.EXPAND_ALLOCATION_NODE,
                (s, t, p, o) -> backtrace(s, p, o, allocationStacks(s, filter(s, "alloc"))));
        agent.register(CommandType.PAYLOAD_HOTSPOT_UPDATE, ProfilingHandlers::payloadHotspots);
    }

    // ------------------------------------------------------------------ requests

    /** What a profile or filter request asks for. */
    static final class Filter
    {
        int scope = METHOD;
        Set<Long> threads;
        Pattern framePattern;
        boolean frameInclusive = true;
        Set<Long> callCenters;
        int threadState = ALL_STATES;
        boolean calledClasses;
        int objectScope = LIVE;
        boolean invert;
        List<long[]> classes;
        Pattern classPattern;
        String name = "";
        Set<Integer> ids;
    }

    private static Filter filter(AgentSession session, String kind)
    {
        Filter filter = (Filter)session.getAttributes().get("filter." + kind);
        return filter == null ? new Filter() : filter;
    }

    /** ProfileRequest: bool, int scope, short n x id thread, DataFilter, short k x FilterNode, int limit, int state. */
    private static Filter readProfileRequest(CommInputStream p) throws IOException
    {
        Filter f = new Filter();
        p.readBoolean();
        f.scope = p.readInt();
        int n = p.readShort();
        if (n > 0) {
            f.threads = new HashSet<>();
            for (int i = 0; i < n; i++) {
                f.threads.add(p.readId());
            }
        }
        readDataFilter(f, p);
        f.callCenters = readFilterNodes(p);
        p.readInt();
        f.threadState = p.readInt();
        return f;
    }

    private static void readDataFilter(Filter f, CommInputStream p) throws IOException
    {
        if (p.readByte() != 0) {
            f.framePattern = Pattern.compile(p.readUTF());
            f.frameInclusive = p.readBoolean();
        }
    }

    private static Set<Long> readFilterNodes(CommInputStream p) throws IOException
    {
        int k = p.readShort();
        Set<Long> nodes = k > 0 ? new HashSet<>() : null;
        for (int i = 0; i < k; i++) {
            nodes.add(p.readId());
            p.readShort();
        }
        return nodes;
    }

    /** AbstractFilterRequest: bool, int scope, int object scope, DataFilter, nodes, bool invert, int n x HeapItemClass, UTF name. */
    private static Filter readFilterRequest(CommInputStream p) throws IOException
    {
        Filter f = new Filter();
        p.readBoolean();
        f.scope = p.readInt();
        f.objectScope = p.readInt();
        readDataFilter(f, p);
        f.callCenters = readFilterNodes(p);
        f.invert = p.readBoolean();
        int n = p.readInt();
        if (n > 0) {
            f.classes = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                f.classes.add(new long[] {p.readInt(), p.readId()});
            }
        }
        f.name = p.readUTF();
        if (!f.name.isEmpty()) {
            f.classPattern = Pattern.compile(f.name);
        }
        return f;
    }

    // ------------------------------------------------------------------ stacks

    /** A stack (innermost frame first) with a weight: time in microseconds or bytes, and a count. */
    static final class Weighted
    {
        final long[] keys;
        final long weight;
        final int count;

        Weighted(long[] keys, long weight, int count)
        {
            this.keys = keys;
            this.weight = weight;
            this.count = count;
        }
    }

    static boolean isSystemClass(String className)
    {
        return className.startsWith("java.") || className.startsWith("javax.") || className.startsWith("jdk.")
                || className.startsWith("sun.") || className.startsWith("com.sun.");
    }

    /** The aggregation key of a frame: its method, or a method of the cumulation pseudo-class for its class or package. */
    static long key(AgentSession session, StackTraceElement frame, int scope)
    {
        String className = frame.getClassName();
        switch (scope) {
            case METHOD:
                return session.methodId(frame);
            case PACKAGE:
                return session.methodId(AgentSession.CUMULATIONS, SecondaryServer.packageOf(className), "");
            default:
                return session.classKey(className);
        }
    }

    /**
     * The keys of a stack (innermost first) as the filter aggregates it, or null if the filter drops it.
     * Consecutive equal keys merge; with "called classes" the system frames on top go to their caller.
     */
    static long[] keys(AgentSession session, StackTraceElement[] stack, Filter f)
    {
        if (f.framePattern != null) {
            boolean match = false;
            for (StackTraceElement frame : stack) {
                match |= f.framePattern.matcher(frame.getClassName()).find();
            }
            if (match != f.frameInclusive) {
                return null;
            }
        }
        int from = 0;
        if (f.calledClasses) {
            while (from < stack.length - 1 && isSystemClass(stack[from].getClassName())) {
                from++;
            }
        }
        List<Long> keys = new ArrayList<>();
        boolean center = f.callCenters == null;
        for (int i = from; i < stack.length; i++) {
            long key = key(session, stack[i], f.scope);
            center |= f.callCenters != null && f.callCenters.contains(session.methodId(stack[i]));
            if (keys.isEmpty() || keys.get(keys.size() - 1) != key) {
                keys.add(key);
            }
        }
        if (!center || keys.isEmpty()) {
            return null;
        }
        long[] result = new long[keys.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = keys.get(i);
        }
        return result;
    }

    static boolean stateMatches(int threadState, byte state)
    {
        switch (threadState) {
            case RUNNING: return state == Sampler.RUNNABLE;
            case SLEEPING: return state == Sampler.WAITING;
            case BLOCKING: return state == Sampler.BLOCKED;
            case NET_IO_STATE: return state == Sampler.NET_IO;
            default: return true;
        }
    }

    /** The CPU samples the filter keeps, one stack each, weighted by the time since the round before. */
    static List<Weighted> cpuStacks(AgentSession session, Filter f)
    {
        List<Weighted> result = new ArrayList<>();
        for (Sampler.Sample sample : session.getCpuSamples()) {
            if (f.threads != null && !f.threads.contains(session.objectId(sample.thread))) {
                continue;
            }
            if (!stateMatches(f.threadState, sample.state)) {
                continue;
            }
            long[] keys = keys(session, sample.stack, f);
            if (keys != null) {
                result.add(new Weighted(keys, sample.weight / 10, 1));
            }
        }
        return result;
    }

    /** The recorded allocations the filter keeps (liveness, classes, name pattern, invert). */
    static List<Weighted> allocationStacks(AgentSession session, Filter f)
    {
        List<Weighted> result = new ArrayList<>();
        for (AgentSession.Allocation a : session.getAllocations()) {
            boolean live = a.isLive();
            if ((f.objectScope == LIVE && !live) || (f.objectScope == GCED && live)) {
                continue;
            }
            if (classMatches(session, f, a.type) == f.invert) {
                continue;
            }
            long[] keys = keys(session, a.stack, f);
            if (keys != null) {
                result.add(new Weighted(keys, a.size, 1));
            }
        }
        return result;
    }

    private static boolean classMatches(AgentSession session, Filter f, Class<?> type)
    {
        if (f.classPattern != null && !f.classPattern.matcher(type.getName()).find()) {
            return false;
        }
        if (f.classes == null) {
            return true;
        }
        int code = heapValueType(type.getName());
        for (long[] c : f.classes) {
            if (c[0] == code && (c[1] == 0 || c[1] == session.classId(type))) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ trees

    /** A tree node in TreeNode's stream layout. */
    static final class Node
    {
        final long id;
        long time;
        int count;
        final Map<Long, Node> children = new LinkedHashMap<>();

        Node(long id)
        {
            this.id = id;
        }

        Node child(long id)
        {
            return children.computeIfAbsent(id, Node::new);
        }

        void add(long weight, int n)
        {
            time += weight;
            count += n;
        }

        /** Adds a stack's weight here and along the path of its keys from {@code first} on, in steps of {@code step}. */
        void addPath(Weighted w, int first, int step)
        {
            add(w.weight, w.count);
            Node node = this;
            for (int i = first; i >= 0 && i < w.keys.length; i += step) {
                node = node.child(w.keys[i]);
                node.add(w.weight, w.count);
            }
        }

        /** Writes this subtree; {@code payloads} adds PayloadNode's four (empty) sections to each node. */
        void write(CommOutputStream out, boolean payloads) throws IOException
        {
            List<Node> sorted = new ArrayList<>(children.values());
            sorted.sort((a, b) -> Long.compare(b.time, a.time));
            for (Node child : sorted) {
                out.write(1);
                child.write(out, payloads);
            }
            out.write(0);
            out.writeId(id);
            out.writeShort(0);
            out.writeLong(time);
            out.writeInt(count);
            if (payloads) {
                for (int i = 0; i < 4; i++) {
                    out.writeBoolean(false);
                }
            }
        }
    }

    /** Root whose children are the hotspots (innermost keys), without backtraces. */
    static Node hotspots(List<Weighted> stacks)
    {
        Node root = new Node(0);
        for (Weighted w : stacks) {
            root.add(w.weight, w.count);
            root.child(w.keys[0]).add(w.weight, w.count);
        }
        return root;
    }

    /** Top-down call tree: root, outermost frames, ..., innermost. */
    static Node callTree(List<Weighted> stacks)
    {
        Node root = new Node(0);
        for (Weighted w : stacks) {
            root.addPath(w, w.keys.length - 1, -1);
        }
        return root;
    }

    /** Backtrace of one hotspot: the hotspot, its callers, their callers, ... */
    static Node backtraceTree(List<Weighted> stacks, long hotspot)
    {
        Node root = new Node(hotspot);
        for (Weighted w : stacks) {
            if (w.keys[0] == hotspot) {
                root.addPath(w, 1, 1);
            }
        }
        return root;
    }

    // ------------------------------------------------------------------ handlers

    /**
     * The hotspots (byte 1, hotspot tree: root, hotspots; long total) or the call tree (byte 1, tree,
     * int 0 entries) of the CPU samples (CpuHotspotsData; HotspotsData: invocation tree in the
     * PayloadNode layout, then also compact long duration, int 0) or of the allocations
     * (AllocationHotspotUpdateCommand; HotspotListResponse). The hotspot requests end with the filter
     * mode (add filtered classes to the calling class); for allocation hotspots the request's flag is
     * calledClasses, which means the same.
     */
    private static int profile(AgentSession session, CommandType type, CommInputStream p, CommOutputStream out)
            throws IOException
    {
        boolean cpu = type == CommandType.HOTSPOT_TREE_UPDATE || type == CommandType.INVOCATION_TREE_UPDATE;
        boolean hotspots = type == CommandType.HOTSPOT_TREE_UPDATE || type == CommandType.ALLOCATION_HOTSPOT_UPDATE;
        Filter f = cpu ? readProfileRequest(p) : readFilterRequest(p);
        if (hotspots) {
            f.calledClasses = f.invert | p.readBoolean();
            f.invert = false;
        }
        session.getAttributes().put(cpu ? "filter.cpu" : "filter.alloc", f);
        List<Weighted> stacks = cpu ? cpuStacks(session, f) : allocationStacks(session, f);
        Node root = hotspots ? hotspots(stacks) : callTree(stacks);
        out.write(1);
        root.write(out, cpu && !hotspots);
        if (hotspots) {
            out.writeLong(root.time);
        } else {
            out.writeInt(0);
            if (cpu) {
                out.writeCompactLong(root.time);
                out.writeInt(0);
            }
        }
        return CommandHandler.STREAMED | CommandHandler.REPLAYABLE;
    }

    /**
     * TreeMessage: byte 1, the backtrace of the first TaggedId of the ObjectListRequest (int session,
     * int flags, short n, n x (id, short)) under the filter of the last request of that kind; byte 0 if none.
     */
    private static int backtrace(AgentSession session, CommInputStream p, CommOutputStream out, List<Weighted> stacks)
            throws IOException
    {
        p.readInt();
        p.readInt();
        int n = p.readShort();
        if (n <= 0) {
            out.write(0);
            return 0;
        }
        long id = p.readId();
        out.write(1);
        backtraceTree(stacks, id).write(out, false);
        return 0;
    }

    /**
     * LargeTreeMessage: byte 1, the part of the CPU invocation tree below the path of TaggedIds given
     * (outermost first), in the large-tree (PayloadNode) layout (byte 0 if the path leaves the tree),
     * then int max nodes.
     */
    private static int expandInvocation(AgentSession session, CommandType type, CommInputStream p, CommOutputStream out)
            throws IOException
    {
        List<Long> path = new ArrayList<>();
        if (p.available() >= 10) {
            p.readInt();
            p.readInt();
            int n = p.readShort();
            for (int i = 0; i < n; i++) {
                path.add(p.readId());
                p.readShort();
            }
        }
        Node node = callTree(cpuStacks(session, filter(session, "cpu")));
        for (Long id : path) {
            node = node == null ? null : node.children.get(id);
        }
        if (node == null) {
            out.write(0);
            out.writeInt(0);
            return 0;
        }
        out.write(1);
        node.write(out, true);
        out.writeInt(countNodes(node));
        return 0;
    }

    private static int countNodes(Node node)
    {
        int n = 1;
        for (Node child : node.children.values()) {
            n += countNodes(child);
        }
        return n;
    }

    /**
     * IndexedTableResponse for the probe named in the SelectedIdsRequest: {true, Hotspot: int descriptor
     * id of the payload text, int events, long microseconds, false (no secondary hotspots)}* false;
     * {true, int descriptor id, UTF text}* false for these hotspots (the client holds the texts weakly);
     * {true, HotspotInfo: int hotspot id, backtrace tree (root id 0; innermost frames; callers)}* false
     * for the requested ids (all hotspots when none are given).
     */
    private static int payloadHotspots(AgentSession session, CommandType type, CommInputStream p, CommOutputStream out)
            throws IOException
    {
        Filter f = readProfileRequest(p);
        f.name = p.readUTF();
        int n = p.readInt();
        if (n > 0) {
            f.ids = new HashSet<>();
            for (int i = 0; i < n; i++) {
                f.ids.add(p.readInt());
            }
        }
        int probe = Probes.indexOf(f.name);
        Map<String, Node> hotspots = new LinkedHashMap<>();
        Map<Integer, List<Weighted>> stacks = new LinkedHashMap<>();
        boolean stateOk = f.threadState == ALL_STATES || f.threadState == RUNNING || f.threadState == NET_IO_STATE;
        for (Probes.Event event : session.getAgent().getProbes().getEvents()) {
            if (probe < 0 || !stateOk || !event.probe.equals(Probes.DESCRIPTIONS[probe][0])) {
                continue;
            }
            if (f.threads != null && !f.threads.contains(session.objectId(event.thread))) {
                continue;
            }
            long[] keys = keys(session, event.stack, f);
            if (keys == null) {
                continue;
            }
            int id = session.descriptorId(event.payload);
            long micros = event.duration / 10;
            hotspots.computeIfAbsent(event.payload, k -> new Node(id)).add(micros, 1);
            stacks.computeIfAbsent(id, k -> new ArrayList<>()).add(new Weighted(keys, micros, 1));
        }
        for (Node hotspot : hotspots.values()) {
            out.writeBoolean(true);
            out.writeInt((int)hotspot.id);
            out.writeInt(hotspot.count);
            out.writeLong(hotspot.time);
            out.writeBoolean(false);
        }
        out.writeBoolean(false);
        for (Map.Entry<String, Node> e : hotspots.entrySet()) {
            out.writeBoolean(true);
            out.writeInt((int)e.getValue().id);
            out.writeUTF(e.getKey());
        }
        out.writeBoolean(false);
        for (Map.Entry<Integer, List<Weighted>> e : stacks.entrySet()) {
            if (f.ids != null && !f.ids.contains(e.getKey())) {
                continue;
            }
            out.writeBoolean(true);
            out.writeInt(e.getKey());
            Node root = new Node(0);
            for (Weighted w : e.getValue()) {
                root.addPath(w, 0, 1);
            }
            root.write(out, false);
        }
        out.writeBoolean(false);
        return CommandHandler.STREAMED | CommandHandler.REPLAYABLE;
    }

    /** The HeapValueType code of a class name (Class.getName form). */
    static int heapValueType(String className)
    {
        switch (className) {
            case "java.lang.Class": return HeapValueType.CONCRETE_CLASS.getCode();
            case "[Z": return HeapValueType.BOOLEAN_ARRAY.getCode();
            case "[B": return HeapValueType.BYTE_ARRAY.getCode();
            case "[C": return HeapValueType.CHAR_ARRAY.getCode();
            case "[S": return HeapValueType.SHORT_ARRAY.getCode();
            case "[I": return HeapValueType.INT_ARRAY.getCode();
            case "[J": return HeapValueType.LONG_ARRAY.getCode();
            case "[F": return HeapValueType.FLOAT_ARRAY.getCode();
            case "[D": return HeapValueType.DOUBLE_ARRAY.getCode();
            default: return className.startsWith("[") ? HeapValueType.OBJECT_ARRAY.getCode() : HeapValueType.INSTANCE_OF_CLASS.getCode();
        }
    }
}
