/*
 * Stand-in for the profiling agent (which runs inside the profiled JVM and is not available here).
 * Part of the loopback test agent under stubs/; never shipped.
 */
package com.zendeno.stub;

import com.zendeno.agent.AgentConstants;
import com.zendeno.agent.util.CommInputStream;
import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.core.classdump.Labeled;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.data.ComponentType;
import com.zendeno.stub.heap.DumpWriter;
import com.zendeno.stub.heap.HeapHandlers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Executable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

/**
 * One client connection of the stand-in agent: the protocol (version and id-size negotiation,
 * handshake with LoadInfo, command frames with length triple, CRC and resync, response frames with
 * side blocks and trailer) and the per-connection state that handlers share: negotiated id
 * size/offset and protocol version, recording switches, an identity map of object ids, and the
 * class and method tables whose new entries follow streamed/replayable replies. Payloads are
 * methods of the {@link #PAYLOADS} pseudo-class, aggregated keys methods of {@link #CUMULATIONS}.
 */
public class AgentSession implements Runnable
{
    /** The protocol version this agent announces. */
    public static final int PROTOCOL_VERSION = 37;
    static final int VERSION_MAGIC = 0xCAFED00D;
    /** Longest parameter block accepted (a longer announced length is answered as a length error). */
    static final int MAX_PARAMETER_LENGTH = 64 << 20;
    /** Commands the client answers with its UnsupportedMessage: the reply id for unsupported commands. */
    private static final EnumSet<CommandType> UNSUPPORTED_REPLY_TYPES = EnumSet.of(CommandType.INTERRUPT,
            CommandType.KILL, CommandType.GET_LIBRARY_VERSION, CommandType.ID_SIZE,
            CommandType.SET_RECORD_CPU, CommandType.SET_RECORD_ALLOC, CommandType.SET_RECORD_THREAD);
    /** The pseudo-classes whose methods are the payloads and the aggregated (package and class) keys; no class has these names. */
    public static final String PAYLOADS = "<payload>", CUMULATIONS = "package";
    private static final String[] NO_FIELDS = {};
    static final java.lang.management.ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    private final StubAgent agent;
    private final Socket socket;
    private CommInputStream in;
    private CommOutputStream out;

    private int protocolVersion = PROTOCOL_VERSION;
    private int idSize = 8;
    private long offset;
    private int eventId;
    private volatile boolean closed;

    volatile boolean recordCpu;
    volatile boolean recordAllocations;
    volatile boolean recordThreads = true;
    volatile boolean monitorRecording;

    private final Map<String, Long> methodIds = new HashMap<>();
    private final Map<Long, String[]> methodsById = new HashMap<>();
    /** Classes by their Class, or by name where this code cannot load them. */
    private final Set<Object> sentClasses = new HashSet<>();
    /** Classes and methods registered since the last class/method block. */
    private final List<Object> pendingClasses = new ArrayList<>();
    private final List<Long> pendingMethods = new ArrayList<>();
    /** The loaded-class count at the last class block, and the first probe event whose methods no method block had. */
    private long classesLoaded;
    private long probeEventsNamed;

    private static final int MAX_SAMPLES = 200000;
    private final List<Sampler.Sample> cpuSamples = new ArrayList<>();
    private final List<Allocation> allocations = new ArrayList<>();
    /** State changes per thread while thread recording is on: {state code, tick}. */
    private final Map<Thread, List<long[]>> threadStates = new LinkedHashMap<>();
    private final List<Sampler.Sample> monitorSamples = new ArrayList<>();
    private final List<Object[]> records = new ArrayList<>();
    private final Map<String, Object> attributes = new HashMap<>();
    /** Last telemetry sample sent, next probe event to send as event and as telemetry. */
    long lastTelemetry;
    long nextProbeEvent;
    long nextProbeTelemetry;
    /** End time of the last ended monitor period sent in a MONITOR_USAGE_HISTORY reply. */
    long monitorHistorySent;
    private final long startTick = ticks();
    private final Map<String, Integer> descriptorIds = new LinkedHashMap<>();
    private final Map<String, Integer> locationIds = new HashMap<>();
    private List<JvmInfo.HistoLine> histogramAtStart = new ArrayList<>();
    /** Answer of the client's LoadInfoHandler to the load information sent at handshake. */
    private int uploadNumber;
    private String uploadText;
    private File sharedFileProbe;

    AgentSession(StubAgent agent, Socket socket)
    {
        this.agent = agent;
        this.socket = socket;
    }

    public StubAgent getAgent()
    {
        return agent;
    }

    public int getProtocolVersion()
    {
        return protocolVersion;
    }

    public int getIdSize()
    {
        return idSize;
    }

    /** The event id of the command being answered. */
    public int getEventId()
    {
        return eventId;
    }

    public boolean isRecordingCpu()
    {
        return recordCpu;
    }

    public boolean isRecordingAllocations()
    {
        return recordAllocations;
    }

    public boolean isRecordingThreads()
    {
        return recordThreads;
    }

    /** Per-session values for handlers (e.g. the heap handlers' dump state). */
    public Map<String, Object> getAttributes()
    {
        return attributes;
    }

    public int getUploadNumber()
    {
        return uploadNumber;
    }

    /** The text the client's load-info handler uploaded at handshake, or null. */
    public String getUploadText()
    {
        return uploadText;
    }

    /** The file named in the GET_STATE reply (the client deletes it if it shares this file system); deleted on close. */
    void setSharedFileProbe(File probe)
    {
        sharedFileProbe = probe;
    }

    /** Ticks of 100 ns since this JVM started: the time base of every time the stand-in sends. */
    public static long ticks()
    {
        return (System.currentTimeMillis() - ManagementFactory.getRuntimeMXBean().getStartTime()) * Labeled.TICKS_PER_MS;
    }

    /** One object the stand-in allocated while allocation recording was on. */
    public static final class Allocation
    {
        final java.lang.ref.WeakReference<Object> object;
        public final Class<?> type;
        public final long size;
        public final StackTraceElement[] stack;

        Allocation(Object object, long size, StackTraceElement[] stack)
        {
            this.object = new java.lang.ref.WeakReference<>(object);
            this.type = object.getClass();
            this.size = size;
            this.stack = stack;
        }

        /** Whether the object is still reachable (not garbage collected). */
        public boolean isLive()
        {
            return object.get() != null;
        }
    }

    /** Records an object the stand-in allocated at {@code stack} (innermost frame first), if allocations are recorded. */
    private synchronized void recordAllocation(Object object, long size, StackTraceElement[] stack)
    {
        if (recordAllocations && object != null) {
            allocations.add(new Allocation(object, size, stack));
            trim(allocations);
        }
    }

    /**
     * Records an object the calling code just allocated; {@code before}: {@link #allocatedBytes()}
     * right before the allocation, so that its size is what this thread allocated since.
     */
    void recordAllocated(Object object, long before)
    {
        if (recordAllocations) {
            long size = allocatedBytes() - before;
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            recordAllocation(object, size, java.util.Arrays.copyOfRange(stack, 2, stack.length));
        }
    }

    /** The bytes the current thread has allocated so far, as this JVM counts them (0 where it does not). */
    static long allocatedBytes()
    {
        return THREADS instanceof com.sun.management.ThreadMXBean
                ? Math.max(0, ((com.sun.management.ThreadMXBean)THREADS).getCurrentThreadAllocatedBytes()) : 0;
    }

    /** The allocations recorded so far. */
    public synchronized List<Allocation> getAllocations()
    {
        return new ArrayList<>(allocations);
    }

    /** Takes one sampling round of the agent's sampler ({@code site}: the stack where the round's objects were allocated). */
    synchronized void addSamples(List<Sampler.Sample> round, StackTraceElement[] site)
    {
        if (recordAllocations) {
            for (Sampler.Sample sample : round) {
                recordAllocation(sample, sample.size, site);
                recordAllocation(sample.stack, sample.stackSize, site);
            }
        }
        for (Sampler.Sample sample : round) {
            agent.firstSeen(sample.thread, sample.time);
            if (recordCpu) {
                cpuSamples.add(sample);
            }
            if (sample.lockClass != null && isRecordingMonitors()) {
                monitorSamples.add(sample);
            }
            if (recordThreads) {
                List<long[]> states = threadStates.computeIfAbsent(sample.thread, t -> new ArrayList<>());
                if (states.isEmpty() || states.get(states.size() - 1)[0] != sample.state) {
                    states.add(new long[] {sample.state, sample.time});
                }
            }
        }
        trim(cpuSamples);
        trim(monitorSamples);
    }

    private static void trim(List<?> list)
    {
        if (list.size() > MAX_SAMPLES) {
            list.subList(0, list.size() - MAX_SAMPLES).clear();
        }
    }

    /** The stack samples taken while CPU recording was on. */
    public synchronized List<Sampler.Sample> getCpuSamples()
    {
        return new ArrayList<>(cpuSamples);
    }

    /** Monitor (blocked/waiting) samples are kept while CPU, thread or monitor recording is on. */
    public boolean isRecordingMonitors()
    {
        return recordCpu || recordThreads || monitorRecording;
    }

    /** The samples of threads blocked on or waiting for a monitor, while monitors were recorded. */
    public synchronized List<Sampler.Sample> getMonitorSamples()
    {
        return new ArrayList<>(monitorSamples);
    }

    /** Adds a bookmark (a Record: tick and description), e.g. when a recording is switched. */
    public synchronized void addRecord(String description)
    {
        records.add(new Object[] {ticks(), description});
    }

    /** Writes the bookmarks as SamplesResponse.readRecords reads them: int n, n x (long tick, UTF text). */
    public synchronized void writeRecords(CommOutputStream o) throws IOException
    {
        o.writeInt(records.size());
        for (Object[] record : records) {
            o.writeLong((Long)record[0]);
            o.writeUTF((String)record[1]);
        }
    }

    /** The recorded state changes of a thread, {state code, tick} each. */
    public synchronized List<long[]> getThreadStates(Thread thread)
    {
        List<long[]> states = threadStates.get(thread);
        return states == null ? new ArrayList<>() : new ArrayList<>(states);
    }

    /** The threads whose states were recorded (live or dead). */
    public synchronized List<Thread> getRecordedThreads()
    {
        return new ArrayList<>(threadStates.keySet());
    }

    /** Clears the recorded CPU samples (a new CPU recording starts). */
    synchronized void clearCpu()
    {
        cpuSamples.clear();
    }

    /** Clears the recorded allocations (a new allocation recording starts) and takes the class histogram. */
    synchronized void clearAllocations()
    {
        allocations.clear();
        histogramAtStart = JvmInfo.classHistogram();
    }

    /** The class histogram when allocation recording last started (empty if it never did). */
    public synchronized List<JvmInfo.HistoLine> getHistogramAtStart()
    {
        return histogramAtStart;
    }

    /** The tick at which this session connected. */
    public long getStartTick()
    {
        return startTick;
    }

    /**
     * The payload descriptor id of a text (a probe name or a payload description), from the agent's
     * one id space, so that it never names a thread; it is also the id of the text's method of the
     * payload pseudo-class.
     */
    public synchronized int descriptorId(String text)
    {
        Integer id = descriptorIds.get(text);
        if (id == null) {
            id = (int) agent.newId();
            descriptorIds.put(text, id);
            methodsById.put((long) id, new String[] {PAYLOADS, text, ""});
            pendingMethods.add((long) id);
        }
        return id;
    }

    /** The location id of a stack (stable in this session). */
    public synchronized int locationId(StackTraceElement[] stack)
    {
        return locationIds.computeIfAbsent(java.util.Arrays.toString(stack), k -> locationIds.size() + 1);
    }

    /** The id of a monitor, by its class name and identity hash. */
    public long monitorId(String className, int identityHash)
    {
        return agent.nameId("monitor " + className + "@" + Integer.toHexString(identityHash));
    }

    // ----------------------------------------------------------------- ids and tables

    /** The id of an object (never 0), stable for this agent (identity map shared by all sessions). */
    public long objectId(Object object)
    {
        return agent.objectId(object);
    }

    /** The object an id was given to, or null. */
    public Object object(long id)
    {
        return agent.object(id);
    }

    /** The id of a class; a class seen for the first time goes into the next class block. */
    public synchronized long classId(Class<?> type)
    {
        if (type == null) {
            return 0;
        }
        long id = objectId(type);
        if (sentClasses.add(type)) {
            pendingClasses.add(type);
        }
        return id;
    }

    /** The id of a class by name (Class.getName form); a class this code cannot load gets a name id and a record of its name only. */
    public synchronized long classId(String className)
    {
        Class<?> type = findClass(className);
        if (type != null) {
            return classId(type);
        }
        if (sentClasses.add(className)) {
            pendingClasses.add(className);
        }
        return agent.nameId(className);
    }

    /** The aggregated CLASS key of a class: the method of the cumulation pseudo-class that has the id of the class. */
    public synchronized long classKey(String className)
    {
        Long id = methodIds.get(className);
        if (id == null) {
            id = classId(className);
            methodIds.put(className, id);
            methodsById.put(id, new String[] {CUMULATIONS, className, ""});
            pendingMethods.add(id);
        }
        return id;
    }

    /** The class with this id, or null. */
    public Class<?> classById(long id)
    {
        Object type = object(id);
        return type instanceof Class ? (Class<?>)type : null;
    }

    /** Loads a class by name (without initializing it); null if this JVM cannot see it. */
    public static Class<?> findClass(String name)
    {
        try {
            return Class.forName(name, false, AgentSession.class.getClassLoader());
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The id of a method of a stack frame; the method (and its class) go into the next blocks.
     * The signature is not known from a stack frame; it is that of the class's first method of that name.
     */
    public long methodId(StackTraceElement frame)
    {
        return methodId(frame.getClassName(), frame.getMethodName(), null);
    }

    /** The id of a method; {@code signature} null means "look it up, else empty" (unknown). */
    public synchronized long methodId(String className, String methodName, String signature)
    {
        String key = className + '#' + methodName + (signature == null ? "" : '#' + signature);
        Long id = methodIds.get(key);
        if (id == null) {
            Class<?> owner = findClass(className);
            if (signature == null) {
                signature = owner == null ? "" : lookupSignature(owner, methodName);
            }
            id = agent.newId();
            methodIds.put(key, id);
            methodsById.put(id, new String[] {className, methodName, signature});
            pendingMethods.add(id);
            classId(className);
        }
        return id;
    }

    private static String lookupSignature(Class<?> owner, String methodName)
    {
        try {
            for (Executable m : methodName.equals("<init>") ? owner.getDeclaredConstructors() : owner.getDeclaredMethods()) {
                if (methodName.equals("<init>") || m.getName().equals(methodName)) {
                    StringBuilder sb = new StringBuilder("(");
                    for (Class<?> p : m.getParameterTypes()) {
                        sb.append(descriptor(p));
                    }
                    sb.append(')');
                    sb.append(m instanceof java.lang.reflect.Method ? descriptor(((java.lang.reflect.Method)m).getReturnType()) : "V");
                    return sb.toString();
                }
            }
        } catch (Throwable ignored) {
            // classes that cannot be linked
        }
        return "";
    }

    /** The JVM type descriptor of a class, e.g. {@code [Ljava/lang/String;}. */
    public static String descriptor(Class<?> type)
    {
        if (type.isArray()) {
            return type.getName().replace('.', '/');
        }
        if (type.isPrimitive()) {
            switch (type.getName()) {
                case "int": return "I";
                case "long": return "J";
                case "boolean": return "Z";
                case "byte": return "B";
                case "char": return "C";
                case "short": return "S";
                case "float": return "F";
                case "double": return "D";
                default: return "V";
            }
        }
        return "L" + type.getName().replace('.', '/') + ";";
    }

    /**
     * Writes the method block (ObjectRegistry.readCustom): {byte 1, id method, id owner class,
     * UTF name, UTF signature}*, byte 0; only methods not sent before. It also has the methods and
     * probes of the probe events so far, which the probe-event replies (no method block) name.
     */
    public synchronized void writeMethodBlock(CommOutputStream o) throws IOException
    {
        for (Probes.Event event : agent.getProbes().getEventsFrom(probeEventsNamed)) {
            descriptorId(event.probe);
            for (StackTraceElement frame : event.stack) {
                methodId(frame);
            }
            probeEventsNamed = event.index + 1;
        }
        for (Long id : pendingMethods) {
            String[] m = methodsById.get(id);
            o.write(1);
            o.writeId(id);
            o.writeId(classId(m[0]));
            o.writeUTF(m[1]);
            o.writeUTF(m[2]);
        }
        pendingMethods.clear();
        o.write(0);
    }

    /**
     * Writes the class block (ClassTreeModel.readCustom): {ClassData}*, byte 0 (see
     * {@link DumpWriter#writeClassData}); only classes not sent before. It has every class this JVM
     * loaded, which the replies without class block (heap usage) name.
     */
    public synchronized void writeClassBlock(CommOutputStream o) throws IOException
    {
        long loaded = ManagementFactory.getClassLoadingMXBean().getTotalLoadedClassCount();
        if (loaded != classesLoaded) {
            classesLoaded = loaded;
            for (String name : JvmInfo.loadedClassNames()) {
                classId(name);
            }
        }
        boolean format1 = Boolean.TRUE.equals(attributes.get(HeapHandlers.JVMPI));
        for (int i = 0; i < pendingClasses.size(); i++) {
            Object type = pendingClasses.get(i);
            if (type instanceof Class) {
                DumpWriter.writeClassData(this, o, (Class<?>)type, format1);
            } else {
                long id = agent.nameId((String)type);
                ComponentType kind = type.equals(PAYLOADS) ? ComponentType.PAYLOAD_CLASS
                        : type.equals(CUMULATIONS) ? ComponentType.CUMULATION_CLASS : ComponentType.NONE;
                DumpWriter.writeClassData(o, id, (String)type, null, kind.getId(), 0, 0, 0, NO_FIELDS, NO_FIELDS, 0);
            }
        }
        pendingClasses.clear();
        o.write(0);
    }

    /**
     * Runs {@code work} as if this session had sent no class or method yet, so that the
     * blocks it writes hold all of them (a snapshot file holds its own tables). Afterwards
     * what was pending before, and what the work gave an id, is pending again for this client.
     */
    public synchronized <T> T asNewClient(Callable<T> work) throws Exception
    {
        List<Long> methods = new ArrayList<>(pendingMethods);
        List<Object> classes = new ArrayList<>(pendingClasses);
        Set<Long> knownMethods = new HashSet<>(methodsById.keySet());
        Set<Object> knownClasses = new HashSet<>(sentClasses);
        pendingMethods.clear();
        pendingMethods.addAll(knownMethods);
        pendingClasses.clear();
        pendingClasses.addAll(knownClasses);
        try {
            return work.call();
        } finally {
            pendingMethods.clear();
            pendingMethods.addAll(methods);
            methodsById.keySet().stream().filter(id -> !knownMethods.contains(id)).forEach(pendingMethods::add);
            pendingClasses.clear();
            pendingClasses.addAll(classes);
            sentClasses.stream().filter(type -> !knownClasses.contains(type)).forEach(pendingClasses::add);
        }
    }

    // ----------------------------------------------------------------- protocol

    /** A buffer stream with this session's encoding. */
    public CommOutputStream newBuffer(ByteArrayOutputStream bytes)
    {
        CommOutputStream o = new CommOutputStream(bytes);
        o.setIdSize(idSize);
        o.setOffset(offset);
        return o;
    }

    /** A stream over a command's parameter bytes, with this session's id size (the client writes them without offset). */
    public CommInputStream newInput(byte[] params)
    {
        CommInputStream p = new CommInputStream(new ByteArrayInputStream(params));
        p.setIdSize(idSize);
        return p;
    }

    @Override
    public void run()
    {
        try {
            socket.setTcpNoDelay(true);
            in = new CommInputStream(new BufferedInputStream(agent.getProbes().input(socket.getInputStream())));
            out = new CommOutputStream(new BufferedOutputStream(agent.getProbes().output(socket.getOutputStream())));
            if (negotiate()) {
                while (!closed && serveCommand()) {
                    // next command
                }
            }
        } catch (EOFException | java.net.SocketException e) {
            // client went away
        } catch (IOException e) {
            if (!closed) {
                e.printStackTrace();
            }
        } finally {
            close();
            agent.sessionEnded(this);
        }
    }

    public void close()
    {
        closed = true;
        if (sharedFileProbe != null) {
            sharedFileProbe.delete();
        }
        recordCpu = false;
        recordAllocations = false;
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing
        }
    }

    private boolean negotiate() throws IOException
    {
        // version
        if (in.readInt() != CommandType.GET_LIBRARY_VERSION.getId()) {
            return false;
        }
        in.readInt();
        out.writeInt(VERSION_MAGIC);
        out.writeUTF(agent.getAnnouncedVersion());
        out.flush();
        if (in.readInt() != VERSION_MAGIC) {
            return false;
        }
        // id size
        in.readInt();
        in.readInt();
        long now = ticks();
        out.writeLong(now);
        out.writeInt(CommandType.ID_SIZE.getId());
        out.writeLong(now);
        out.writeInt(0);
        out.writeInt(idSize);
        out.writeLong(offset);
        out.flush();
        in.setIdSize(idSize);
        in.setOffset(offset);
        out.setIdSize(idSize);
        out.setOffset(offset);
        // handshake: LoadInfo, then the client's DirectoryUploadRequest
        StateHandlers.writeLoadInfo(this, out);
        out.flush();
        if (in.readBoolean()) {
            uploadNumber = in.readInt();
            byte[] text = new byte[in.readInt()];
            in.readFully(text);
            uploadText = new String(text, "UTF-8");
            in.readUTF(); // label
            int files = in.readInt();
            for (int i = 0; i < files; i++) {
                in.readUTF();
                in.skipBytes(in.readInt());
            }
        }
        return true;
    }

    /** Reads one command frame and answers it; false once the session ends. */
    private boolean serveCommand() throws IOException
    {
        int typeId;
        int lengths[] = new int[3];
        byte[] params;
        while (true) {
            typeId = in.readInt();
            eventId = in.readInt();
            for (int i = 0; i < 3; i++) {
                lengths[i] = in.readInt();
            }
            boolean lengthError = lengths[0] != lengths[1] || lengths[1] != lengths[2]
                    || lengths[0] < 0 || lengths[0] > MAX_PARAMETER_LENGTH;
            out.writeBoolean(lengthError);
            out.flush();
            if (lengthError) {
                resync();
                continue;
            }
            int crc = in.readInt();
            long before = allocatedBytes();
            params = new byte[lengths[0]];
            recordAllocated(params, before);
            in.readFully(params);
            CRC32 crc32 = new CRC32();
            crc32.update(params);
            boolean crcError = (int)crc32.getValue() != crc || agent.takeCrcFault();
            out.writeBoolean(crcError);
            out.flush();
            if (crcError) {
                resync();
                continue;
            }
            break;
        }
        CommandType type;
        try {
            type = CommandType.fromId(typeId);
        } catch (Throwable e) {
            type = null;
        }
        Probes.setContext(type == null ? "command " + typeId : type.name());
        if (type == CommandType.DISCONNECT || type == CommandType.INTERRUPT || type == CommandType.KILL) {
            long now = ticks();
            out.writeLong(now);
            out.writeInt(CommandType.DISCONNECT.getId());
            out.writeLong(now);
            out.writeInt(eventId);
            out.flush();
            return false;
        }
        answer(type, params);
        return true;
    }

    /** Agent side of resync: drop input up to and including the first 0x01 byte. */
    private void resync() throws IOException
    {
        while (in.readByte() != 1) {
            // skip
        }
    }

    private void answer(CommandType type, byte[] params) throws IOException
    {
        CommandHandler handler = type == null ? null : agent.handler(type);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CommOutputStream body = newBuffer(bytes);
        int flags = CommandHandler.UNSUPPORTED;
        if (handler != null) {
            try {
                flags = handler.handle(this, type, newInput(params), body);
            } catch (EOFException | RuntimeException e) {
                // parameters the handler could not read: answer as unsupported
                System.err.println("stand-in agent: " + type + " failed: " + e);
                flags = CommandHandler.UNSUPPORTED;
            }
            body.flush();
        }
        long now = ticks();
        if (flags == CommandHandler.NO_REPLY) {
            out.writeLong(now);
            out.writeInt(0);
            out.flush();
            return;
        }
        out.writeLong(now);
        if (flags == CommandHandler.UNSUPPORTED) {
            out.writeInt((type != null && UNSUPPORTED_REPLY_TYPES.contains(type) ? type : CommandType.GET_LIBRARY_VERSION).getId());
            out.writeLong(now);
            out.writeInt(eventId);
        } else {
            out.writeInt(type.getId());
            out.writeLong(now);
            out.writeInt(eventId);
            long before = allocatedBytes();
            byte[] reply = bytes.toByteArray();
            recordAllocated(reply, before);
            out.write(reply);
            writeBlocks(out, flags);
            if ((flags & CommandHandler.PERSISTENT) != 0) {
                out.writeLong(now);
                out.writeInt(eventId);
                StateHandlers.writeThreads(this, out);
                writeBlocks(out, CommandHandler.STREAMED | CommandHandler.REPLAYABLE);
            }
        }
        out.write(AgentConstants.COMM_MAGIC_NUMBER);
        out.flush();
    }

    private void writeBlocks(CommOutputStream o, int flags) throws IOException
    {
        if ((flags & CommandHandler.STREAMED) != 0) {
            writeMethodBlock(o);
        }
        if ((flags & CommandHandler.REPLAYABLE) != 0) {
            writeClassBlock(o);
        }
    }
}
