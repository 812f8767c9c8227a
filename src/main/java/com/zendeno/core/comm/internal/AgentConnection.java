/*
 * Runs one dedicated thread that talks to a profiling agent over a pair of byte streams, after a
 * subclass has opened the transport. The thread negotiates the protocol version and the object-id
 * width, then loops over a shared command queue that any thread can fill. Each command is run
 * in-process by the attached session or sent to the agent, which checks its length and CRC and
 * forces a resync on a mismatch. The agent's reply is read into a ProfilingData object chosen by
 * command type, passed through the session, and handed as an event to the command's own listener
 * or to the connection-wide one. The class tree, probe registry, thread map and descriptor caches
 * are updated as replies arrive and are read by other code through getters.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.agent.AgentConstants;
import com.zendeno.agent.java.FileNameOnlyParameters;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.DescriptorProvider;
import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CommInputStream;
import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.core.classdump.StackTreeNode;
import com.zendeno.core.classdump.ThreadInfoImpl;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.CommandListener;
import com.zendeno.core.comm.ConnectionSettings;
import com.zendeno.core.comm.ConnectionState;
import com.zendeno.core.comm.VmInterface;
import com.zendeno.core.comm.VmKind;
import com.zendeno.core.comm.data.AllocationHotspotUpdateCommand;
import com.zendeno.core.comm.data.BooleanResponse;
import com.zendeno.core.comm.data.ByteDataResponse;
import com.zendeno.core.comm.data.CallGroupsResponse;
import com.zendeno.core.comm.data.ClassTreeModel;
import com.zendeno.core.comm.data.CpuHotspotsData;
import com.zendeno.core.comm.data.EmptyResponse;
import com.zendeno.core.comm.data.EntryListMessage;
import com.zendeno.core.comm.data.EntryListResponse;
import com.zendeno.core.comm.data.ErrorMessage;
import com.zendeno.core.comm.data.FilteredListResponse;
import com.zendeno.core.comm.data.HeapDumpFileResponse;
import com.zendeno.core.comm.data.HeapDumpSetData;
import com.zendeno.core.comm.data.HistoEntriesResponse;
import com.zendeno.core.comm.data.HotspotListResponse;
import com.zendeno.core.comm.data.HotspotsData;
import com.zendeno.core.comm.data.IndexedTableResponse;
import com.zendeno.core.comm.data.InstanceListResponse;
import com.zendeno.core.comm.data.ItemListMessage;
import com.zendeno.core.comm.data.JFalconDataSet;
import com.zendeno.core.comm.data.LargeTreeMessage;
import com.zendeno.core.comm.data.LegacyRecordListResponse;
import com.zendeno.core.comm.data.LongResponse;
import com.zendeno.core.comm.data.LongStringMapResponse;
import com.zendeno.core.comm.data.MonitorSnapshot;
import com.zendeno.core.comm.data.NamedListResponse;
import com.zendeno.core.comm.data.ObjectIdListResponse;
import com.zendeno.core.comm.data.ObjectListResponse;
import com.zendeno.core.comm.data.ObjectRegistry;
import com.zendeno.core.comm.data.PayloadData;
import com.zendeno.core.comm.data.ProbeSnapshotData;
import com.zendeno.core.comm.data.ProbeStatusResponse;
import com.zendeno.core.comm.data.ProbeTelemetryData;
import com.zendeno.core.comm.data.ProfilingData;
import com.zendeno.core.comm.data.ProfilingDataResult;
import com.zendeno.core.comm.data.RecordedHeapUsageData;
import com.zendeno.core.comm.data.RecordsResponse;
import com.zendeno.core.comm.data.SamplesResponse;
import com.zendeno.core.comm.data.SnapshotExportData;
import com.zendeno.core.comm.data.StatusResponse;
import com.zendeno.core.comm.data.StringFlagResponse;
import com.zendeno.core.comm.data.SuccessMessage;
import com.zendeno.core.comm.data.ThreadsResponse;
import com.zendeno.core.comm.data.TimestampMessage;
import com.zendeno.core.comm.data.TreeMessage;
import com.zendeno.core.comm.data.UnsupportedMessage;
import com.zendeno.core.comm.event.AgentComEvent;
import com.zendeno.core.comm.event.CommEventType;
import com.zendeno.core.comm.event.CommListener;
import com.zendeno.core.comm.event.ProgressStage;
import com.zendeno.core.comm.request.DirectoryUploadRequest;
import com.zendeno.core.comm.request.FlagRequest;
import com.zendeno.core.comm.request.RecordingType;
import com.zendeno.core.snapshot.SnapshotOptions;
import com.zendeno.core.session.SessionBase;
import com.zendeno.core.util.stream.PacketReader;
import com.zendeno.core.util.stream.PacketWriter;
import com.zendeno.core.util.collections.map.HistoryStore;
import com.zendeno.core.util.collections.map.HistoryStoreImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Being a Thread lets run() own the wire; other threads reach it only through commandQueue, and
 * executeEvent is synchronized so a sendCommandSync caller cannot interleave its bytes with the
 * loop's.
 */
public abstract class AgentConnection extends Thread implements DescriptorProvider, CommandListener
{
    /**
     * Starts UNINITIALIZED, becomes INITIALIZED in readHandshakeStart, and then takes whatever
     * state id the GET_STATE reply carries.
     */
    private ConnectionState connectionState = ConnectionState.UNINITIALIZED;
    /**
     * Set only by readHandshake, so it stays null until the first GET_STATE reply has been read;
     * isJvmpi is false until then.
     */
    private VmInterface vmInterface;
    private String vmName;
    private String vmVersion;
    private boolean sanitized;

    private boolean attached;
    /**
     * Volatile because requestCancel runs on other threads while the connection thread polls it;
     * run clears it before each command, so a cancel reaches only the command in progress or a
     * later one.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Non-null while a snapshot save is pending; saveSnapshot refuses a second save, and the
     * SAVE_SNAPSHOT reply takes it over and clears it.
     */
    private SnapshotExportData snapshotSaver;
    private CommListener listener;

    /**
     * The packet reader and writer count bytes for debug output; reader and writer below add typed
     * reads and writes on top of them, and initStreams sets all four together.
     */
    private PacketReader packetReader;
    private PacketWriter packetWriter;
    private CommOutputStream writer;
    private CommInputStream reader;

    /**
     * These instances are read into again by every matching reply, so their contents carry over
     * between replies instead of being rebuilt each time.
     */
    private final ObjectRegistry probeData = new ObjectRegistry();
    private final ClassTreeModel classTree = new ClassTreeModel();
    private final MonitorSnapshot monitorUsage = new MonitorSnapshot();
    private final RecordedHeapUsageData heapUsage = new RecordedHeapUsageData();
    private final EmptyResponse totalHeapUsage = new EmptyResponse();
    /**
     * Keyed by ThreadInfoImpl thread id and filled from every ThreadsResponse, including the
     * thread block that follows persistent replies; entries are only added or replaced here.
     */
    private final Map threadMap = new HashMap();

    private List classList;
    private List additionalTelemetry;
    /**
     * Incremented under the commandQueue lock, so every command gets a distinct id, starting at 1.
     */
    private int commandCounter;
    /**
     * Width of object ids on the wire; negotiateIdSize sets it on both streams, and
     * serializeParameters applies it to each parameter buffer.
     */
    protected int idSize;
    protected VmKind vmKind = VmKind.UNKNOWN;
    private long startTime, initTime;
    private long timestamp;
    private long timeOffset;
    private long sessionId;
    private Map probeDescriptions;
    private Map probeNames;
    private RecordingType instrumentation;

    protected SessionBase session;
    private int lastEventId;
    private ConnectionSettings settings;
    private File snapshotFile;
    private boolean connectionEstablished;
    /**
     * Both caches hold WeakReferences to descriptors and are guarded by descriptorLock.
     */
    HistoryStore descriptorsById = new HistoryStoreImpl();
    Map descriptorsByName = new HashMap();
    final Object descriptorLock = new Object();
    /**
     * Source of ids for descriptors created by name; the first one gets 1.
     */
    private int descriptorCounter = 0;
    /**
     * Static, so every connection shares one cleaner, which is started by the first descriptor
     * lookup on any instance and bound to that instance.
     */
    private static DescriptorCleaner descriptorCleaner;

    /**
     * Passed into every probe event and probe telemetry reply, so buffered events and history
     * carry over from one request to the next.
     */
    private StackTreeNode probeEventBuffer = new StackTreeNode();
    private HistoryStore eventHistory = new HistoryStoreImpl();
    private HistoryStoreImpl telemetryHistory = new HistoryStoreImpl();

    public static final boolean omitSanitize = Boolean.getBoolean("zendeno.omitSanitize");

    /**
     * Becomes true when the handshake finds the agent's file readable on this machine; it is then
     * copied into FileNameOnlyParameters and into the snapshot save request.
     */
    private boolean fileNameOnly = false;

    /**
     * The last progress stage and value sent, kept so setState notifies only when one of them
     * changes.
     */
    private ProgressStage lastState;
    private int lastStateCode;

    /**
     * FIFO of pending commands. The head stays in the queue while it runs and is removed only
     * after its events fire, so waitForPendingEvents and sendUniqueCommand both count the command
     * in flight as pending.
     */
    private final LinkedList<CommandEvent> commandQueue = new LinkedList<>();

    /**
     * Guards only closeSession; the queue itself is guarded by its own monitor.
     */
    private final Object queueLock = new Object();

    protected Throwable error;
    /**
     * Used until negotiateVersion replaces it with the agent's value; a version string that fails
     * to parse leaves 37 in place.
     */
    private int protocolVersion = 37;
    private static final boolean printAllExceptions = Boolean.getBoolean("zendeno.printAllCommExceptions");

    /**
     * A false return makes run end at once without firing any event.
     */
    protected abstract boolean openConnection();

    protected abstract void closeConnection();

    /**
     * Asked after each handshake step; a true return fires CONNECTION_ESTABLISHED.
     */
    protected abstract boolean checkConnected() throws IOException;

    /**
     * Sent as the flag of the first GET_STATE command.
     */
    protected abstract boolean getInitialAttached();

    /**
     * Names the thread; the daemon flag decides whether this thread keeps the JVM running.
     */
    protected AgentConnection(CommListener listener, ConnectionSettings settings, boolean daemon)
    {
        super("zendeno_AgentCommunication");
        this.listener = listener;
        this.settings = settings;
        setDaemon(daemon);
    }

    /**
     * Both directions are buffered, so each group of writes below must end with flush() or the
     * agent never sees the bytes.
     */
    protected void initStreams(OutputStream output, InputStream input)
    {
        packetWriter = new PacketWriter(new BufferedOutputStream(output));
        packetReader = new PacketReader(new BufferedInputStream(input));
        reader = new CommInputStream(packetReader);
        writer = new CommOutputStream(packetWriter);
    }

    public boolean isAttached()
    {
        return attached;
    }

    public void startThread()
    {
        start();
    }

    /**
     * The session is disposed first, so the queued INTERRUPT or DISCONNECT is no longer a session
     * command and goes to the agent; executing either one ends run's loop.
     */
    public void disconnect(boolean softExit) throws IOException
    {
        closeSession();
        if (softExit)
            sendCommand(CommandType.INTERRUPT);
        else
            sendCommand(CommandType.DISCONNECT);
    }

    /**
     * System.gc() runs only when a session was actually disposed.
     */
    protected void closeSession()
            throws IOException
    {
        synchronized (queueLock)
        {
            if (session != null)
            {
                session.dispose();
                session = null;
                System.gc();
            }
        }
    }

    /**
     * Takes effect at the next checkCancelled, which setState calls on every progress report.
     */
    public void requestCancel()
    {
        cancelRequested = true;
    }

    protected boolean isCancelRequested()
    {
        return cancelRequested;
    }

    public VmKind getVmKind()
    {
        return vmKind;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getInitTime()
    {
        return initTime;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public long getTimeOffset()
    {
        return timeOffset;
    }

    public String getVmVersion()
    {
        return vmVersion;
    }

    /**
     * Returns false while an earlier save is still waiting for its SAVE_SNAPSHOT reply; the
     * session's snapshot info is taken now, at the time of the call.
     */
    public boolean saveSnapshot(File file, SnapshotOptions options)
    {
        if (snapshotSaver != null)
            return false;
        snapshotSaver = new SnapshotExportData(this, file, options, session == null ? null : session.getSnapshotInfo());
        sendCommand(CommandType.SAVE_SNAPSHOT, new FlagRequest(fileNameOnly));
        return true;
    }

    /**
     * One level of cause is unwrapped before storing; run checks error after each command and
     * turns a non-null value into an UNRECOVERABLE_ERROR event and the end of the connection.
     */
    public void setError(Throwable throwable)
    {
        if (throwable.getCause() != null)
            throwable = throwable.getCause();
        throwable.printStackTrace();
        this.error = throwable;
    }

    public void setSnapshotFile(File file)
    {
        snapshotFile = file;
    }

    public ClassTreeModel getClassList()
    {
        return classTree;
    }

    public ObjectRegistry getProbeData()
    {
        return probeData;
    }

    public Map getThreadMap()
    {
        return threadMap;
    }

    /**
     * Empty until an enabled probe description reply has been recorded.
     */
    public Map getProbeNames()
    {
        return probeNames == null ? Collections.emptyMap() : probeNames;
    }

    /**
     * Chooses the object that the reply body is read into. Heap usage, total heap usage and
     * monitor history reuse long-lived instances, so their state accumulates over replies.
     * GET_STATE reads the handshake fields itself and returns null, so readResponse skips the body
     * step. DISCONNECT throws, and any unlisted type becomes an UnsupportedMessage, which run
     * reports as COMMAND_PROCESSED.
     */
    public ProfilingData createResponse(CommandType commandType, CustomDataInput input) throws IOException
    {
        ProfilingData response = null;
        switch (commandType)
        {
            case HEAP_USAGE:
                response = this.heapUsage;
                break;
            case TOTAL_HEAP_USAGE:
                response = this.totalHeapUsage;
                break;
            case THREAD_DESCRIPTIONS:
                response = new ThreadsResponse();
                break;
            case HOTSPOT_TREE_UPDATE:
                response = new CpuHotspotsData(this);
                break;
            case ALLOCATION_HOTSPOT_UPDATE:
                response = new AllocationHotspotUpdateCommand();
                break;
            case INVOCATION_TREE_UPDATE:
                response = new HotspotsData(this);
                break;
            case EXPAND_HOTSPOT_NODE:
            case HEAP_DUMP_DATA_EXPAND_ALLOCATION_NODE:
            case HEAP_DUMP_DATA_EXPAND_ALLOCATION_HOTSPOT:
            case EXPAND_ALLOCATION_NODE:
            case EXPAND_ALLOCATION_HOTSPOT_NODE:
                response = new TreeMessage(this);
                break;
            case EXPAND_INVOCATION_NODE:
                response = new LargeTreeMessage(this);
                break;
            case HEAP_DUMP_CREATE_DATASET:
                response = new HeapDumpSetData();
                break;
            case HEAP_DUMP:
                response = new HeapDumpFileResponse(this);
                break;
            case HEAP_DUMP_DATA_ALLOCATIONS:
                response = new ItemListMessage();
                break;
            case HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS:
                response = new TimestampMessage();
                break;
            case TELEMETRY_DATA:
                response = new SamplesResponse(this);
                break;
            case ALLOCATION_UPDATE:
                response = new HotspotListResponse();
                break;
            case MONITOR_USAGE_HISTORY:
                // The snapshot is set to compute monitor owners for every interface except JVMPI,
                // including while vmInterface is still null.
                response = this.monitorUsage.setComputeOwners(this.vmInterface != VmInterface.JVMPI);
                break;
            case MONITOR_USAGE_CURRENT:
                response = new LegacyRecordListResponse();
                break;
            case MONITOR_USAGE_STATS:
                response = new FilteredListResponse();
                break;
            case GET_PARAMETER_DATA:
                response = new DirectoryUploadRequest();
                break;
            case METHOD_GRAPH:
                response = new ObjectListResponse();
                break;
            case PAYLOAD_HOTSPOT_UPDATE:
                response = new IndexedTableResponse(this);
                break;
            case GET_CLASSES:
                response = new SuccessMessage();
                break;
            // Hands over the pending saver and clears it so a new save can start; with no save
            // pending the response is null and no body is read.
            case SAVE_SNAPSHOT:
                response = this.snapshotSaver;
                this.snapshotSaver = null;
                break;
            case GET_STATE:
                readHandshake(input);
                break;
            case GET_VM_STATE:
                response = new ProbeStatusResponse();
                break;
            case GET_PROBE_DESCRIPTIONS:
                response = new PayloadData();
                break;
            case HPROF_DUMP:
                response = new StringFlagResponse();
                break;
            case HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA:
                response = new InstanceListResponse(this.classTree.getClassTable());
                break;
            case GET_TRACES:
                response = new RecordsResponse();
                break;
            case GET_METHOD_STATISTICS:
                response = new EntryListResponse();
                break;
            case THREAD_DUMP:
                response = new CallGroupsResponse();
                break;
            case GET_EXECUTION_SITES:
                response = new EntryListMessage();
                break;
            case GET_MONITOR_ID:
                response = new LongResponse();
                break;
            case HEAP_DUMP_DATA_TO_STRING:
                response = new LongStringMapResponse();
                break;
            case HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION:
            case HEAP_DUMP_EVAL_TO_STRING:
            case HEAP_DUMP_EVAL_PRIMITIVE:
                response = new ObjectIdListResponse();
                break;
            case HEAP_DUMP_STRING_SCRIPT:
                response = new NamedListResponse();
                break;
            case GET_PROBE_EVENT_DATA:
                response = new ProbeSnapshotData(this, this.probeEventBuffer, this.eventHistory);
                break;
            case GET_PROBE_TELEMETRIES_DATA:
                response = new ProbeTelemetryData(this.telemetryHistory);
                break;
            case JFALCON_JVMTI_RECORD:
                response = new BooleanResponse();
                break;
            case JFALCON_GET_SNAPSHOT:
                response = new StatusResponse(this);
                break;
            case JFALCON_DATA_SET:
                response = new JFalconDataSet(this);
                break;
            case JFALCON_HEAP_HISTO:
                response = new HistoEntriesResponse();
                break;
            case JFALCON_THREAD_DUMP:
                response = new ByteDataResponse();
                break;
            // Reads the remaining fixed fields of the reply and throws; run treats the exception
            // as a closed connection and prints no stack trace for it.
            case DISCONNECT:
                input.readLong();
                input.readInt();
                throw new DisconnectException();
            default:
                response = new UnsupportedMessage();
                break;
        }
        return response;
    }

    /**
     * Marks the connection INITIALIZED even when checkConnected returns false.
     */
    protected void readHandshakeStart()
            throws IOException
    {
        connectionState = ConnectionState.INITIALIZED;

        if (checkConnected())
        {
            fireEvent(new AgentComEvent(this, CommEventType.CONNECTION_ESTABLISHED, null));
        }
    }

    /**
     * The field order must match what the agent writes; the leading long and int are read and
     * discarded.
     */
    private void readHandshake(CustomDataInput input) throws IOException
    {
        input.readLong();
        input.readInt();
        connectionState = ConnectionState.fromId(input.readInt());
        boolean jvmpi = input.readBoolean();
        boolean jvmti11 = input.readBoolean();
        boolean jvmti11Restricted = input.readBoolean();
        // Flags are checked in priority order: JVMPI wins over JVMTI 1.1, which wins over the
        // restricted variant, and all three false means JVMTI10.
        if (jvmpi)
            vmInterface = VmInterface.JVMPI;
        else if (jvmti11)
            vmInterface = VmInterface.JVMTI11;
        else if (jvmti11Restricted)
            vmInterface = VmInterface.JVMTI11_RESTRICTED;
        else
            vmInterface = VmInterface.JVMTI10;
        vmName = input.readUTF();
        vmVersion = input.readUTF();
        startTime = input.readLong();
        initTime = input.readLong();
        timeOffset = input.readLong();
        // An id that fromId rejects with an AssertionError falls back to dynamic instrumentation
        // instead of failing the handshake.
        try
        {
            instrumentation = RecordingType.fromId(input.readInt());
        }
        catch (AssertionError ae)
        {
            instrumentation = RecordingType.DYNAMIC_INSTRUMENTATION;
        }
        sanitized = input.readBoolean();

        sessionId = input.readLong();

        // a readable file at the given path means the agent shares this file system
        String path = input.readUTF();
        if (!path.equals(""))
        {
            File file = new File(path);
            if ((file.exists() && file.canRead()))
            {
                fileNameOnly = true;
                // The file is removed once its presence has been seen, so it does not stay behind
                // on the shared disk.
                file.delete();
            }
        }

        if (checkConnected())
        {
            fireEvent(new AgentComEvent(this, CommEventType.CONNECTION_ESTABLISHED, null));
        }
    }

    /**
     * Checks the trailer after each reply. On a mismatch it prints the bytes read and slides a
     * window one byte at a time until the marker appears; for example, with a four-byte marker the
     * window [x, a, b, c] becomes [a, b, c, next]. A damaged trailer therefore costs skipped
     * bytes, not a failed read.
     */
    private static void checkMagicNumber(CommInputStream input)
            throws IOException
    {
        byte[] magic = new byte[AgentConstants.COMM_MAGIC_NUMBER.length];
        input.readFully(magic);

        if (Arrays.equals(magic, AgentConstants.COMM_MAGIC_NUMBER)) {
            return;
        }
        System.err.println("Magic number not found. Skipping til next one.");
        for (byte b : magic) {
            System.err.print(Integer.toHexString(b) + ", ");
        }
        System.err.println();

        while (!Arrays.equals(magic, AgentConstants.COMM_MAGIC_NUMBER)) {
            for (int j = 0; j < AgentConstants.COMM_MAGIC_NUMBER.length - 1; j++) {
                magic[j] = magic[(j + 1)];
            }
            magic[(AgentConstants.COMM_MAGIC_NUMBER.length - 1)] = input.readByte();
        }
    }

    public Map getProbeDescriptions()
    {
        return this.probeDescriptions;
    }

    /**
     * Reply layout: timestamp, command id, body, optional probe registry and class tree, an
     * optional thread block for persistent replies, and then the trailing marker.
     */
    private ProfilingData readResponse(CommInputStream input) throws IOException
    {
        long timestamp;
        int commandId;
        ProfilingData response;

        // Resetting here makes debug byte counts cover this reply only.
        packetReader.resetCount();

        timestamp = input.readLong();

        // A timestamp of zero or less leaves the last known timestamp in place.
        if (timestamp > 0L) {
            this.timestamp = timestamp;
        }

        commandId = input.readInt();
        // A command id of 0 returns before the trailing marker is checked.
        if (commandId == 0) {
            return null;
        }

        CommandType commandType = CommandType.fromId(commandId);
        response = createResponse(commandType, input);
        // A null response from createResponse skips the body and extra data, but the marker is
        // still checked below.
        if (response != null) {
            response.setCommandType(commandType);
            response.readCustom(input, getProtocolVersion());
            if ((response instanceof ThreadsResponse))
            {
                ThreadsResponse threadsResponse = (ThreadsResponse)response;
                for (Iterator it = threadsResponse.getThreads().iterator(); it.hasNext();) {
                    ThreadInfoImpl threadInfo = (ThreadInfoImpl) it.next();
                    this.threadMap.put(threadInfo.getThreadId(), threadInfo);
                }

            }

            if (DEBUG) {
                System.err.println("read " + response.getClass().getName() + " (" +
                        this.packetReader.getCount() + " bytes )");
            }

            // Extra data follows the body on the stream, so it must be read after readCustom and
            // before the thread block.
            readExtraData(input, response);
            // For persistent replies the thread block is read and fired at once as its own
            // DATA_AVAILABLE event to the connection-wide listener, before run delivers the main
            // response.
            if (response.isPersistent())
            {
                this.packetReader.resetCount();
                ThreadsResponse threadDescriptions = new ThreadsResponse();
                threadDescriptions.readCustom(input, getProtocolVersion());
                for (Iterator it = threadDescriptions.getThreads().iterator(); it.hasNext();) {
                    ThreadInfoImpl threadInfo = (ThreadInfoImpl) it.next();
                    this.threadMap.put(threadInfo.getThreadId(), threadInfo);
                }

                if (DEBUG) {
                    System.err.println("read " + threadDescriptions.getClass().getName() +
                            " (" + this.packetReader.getCount() +
                            " bytes )");
                }

                readExtraData(input, threadDescriptions);

                if (DEBUG) {
                    System.err.println("raising event " +
                            threadDescriptions.getCommandType());
                }
                fireEvent(new AgentComEvent(this, CommEventType.DATA_AVAILABLE, threadDescriptions));
            }
        }

        // Checked last, after every part of the reply has been consumed.
        checkMagicNumber(input);
        return response;
    }

    /**
     * A streamed reply is followed by the probe registry, and a replayable one by the class tree;
     * when both apply they arrive in that order, and the registry's filters are then rebuilt from
     * the new tree.
     */
    private void readExtraData(CommInputStream input, ProfilingData response)
            throws IOException
    {
        if (response.isStreamed())
        {
            this.packetReader.resetCount();
            this.probeData.readCustom(input, getProtocolVersion());
            if (DEBUG) {
                System.err.println("read " + this.probeData.getClass().getName() + " (" +
                        this.packetReader.getCount() + " bytes )");
            }

            onProbeData(this.probeData);
        }

        if (response.isReplayable()) {
            this.packetReader.resetCount();
            // The array-tree mode must be set before readCustom, because it depends on whether the
            // agent uses JVMPI.
            this.classTree.setArrayTreeBuilt(isJvmpi());
            this.classTree.readCustom(input, getProtocolVersion());

            this.probeData.applyFilters(this.classTree);
            if (DEBUG) {
                System.err.println("read " + this.classTree.getClass().getName() + " (" +
                        this.packetReader.getCount() + " bytes )");
            }
        }
    }

    /**
     * Hook with an empty default; it runs on the connection thread before the rest of the reply
     * has been read.
     */
    protected void onProbeData(ObjectRegistry registry)
    {
    }

    protected boolean isJvmpi()
    {
        return this.vmInterface == VmInterface.JVMPI;
    }

    /**
     * A ProbeStatusResponse updates vmKind and timeOffset before the session sees it; whatever
     * this returns is what run delivers to listeners.
     */
    protected ProfilingData processResponse(ProfilingData response, CommandEvent event)
            throws IOException
    {
        if ((response instanceof ProbeStatusResponse))
        {
            ProbeStatusResponse status = (ProbeStatusResponse)response;
            this.vmKind = status.getMode();
            this.timeOffset = status.getEndTime();
        }

        if (this.session != null) {
            this.session.processData(response);
        }

        return response;
    }

    /**
     * Only an enabled PayloadData is stored; until one arrives, probeDescriptions stays null and
     * run asks for descriptions again on every loop pass.
     */
    private void recordResponseMeta(ProfilingData response)
    {
        if ((response instanceof PayloadData))
        {
            PayloadData descriptions = (PayloadData)response;
            if (descriptions.isEnabled())
            {
                this.probeDescriptions = descriptions.getPayloadNames();
                this.probeNames = descriptions.getEntries();
            }
        }
    }

    @Override
    public void run()
    {
        try
        {
            // Clears any cancel left over from an earlier run.
            this.cancelRequested = false;

            // An error stored before the thread started is reported, and the thread ends without
            // connecting.
            if (this.error != null) {
                fireEvent(new AgentComEvent(this, CommEventType.UNRECOVERABLE_ERROR,
                        new ErrorMessage(this.error, this.snapshotFile)));
                return;
            }

            if (openConnection()) {
                boolean connected;
                try {
                    connected = setupConnection();
                } catch (NullPointerException npe) {
                    closeConnection();
                    if (error != null) {
                        fireEvent(new AgentComEvent(this, CommEventType.UNRECOVERABLE_ERROR,
                                new ErrorMessage(this.error, this.snapshotFile)));
                        return;
                    }
                    fireEvent(new AgentComEvent(this, CommEventType.CONNECTION_LOST, null));
                    return;
                } catch (IOException ioe) {
                    closeConnection();
                    fireEvent(new AgentComEvent(this, CommEventType.INVALID_LIBRARY_VERSION_ANSWER, null));
                    return;
                }
                // A false result ends the thread with no further event here; a version rejection
                // has already fired its own event.
                if (connected) {
                    // Must be true before the first command, because executeEvent does nothing
                    // while it is false.
                    this.attached = true;
                    // GET_STATE goes first so the handshake reply sets the VM interface, name,
                    // times and session id before other commands run.
                    sendCommand(CommandType.GET_STATE, new FlagRequest(getInitialAttached()));

                    CommandEvent command;
                    do {
                        // sendUniqueCommand keeps this from queuing a second request while one is
                        // already pending.
                        if (this.probeDescriptions == null) {
                            sendUniqueCommand(CommandType.GET_PROBE_DESCRIPTIONS);
                        }
                        synchronized (commandQueue) {
                            // Interrupts are ignored, so only a queued command wakes the loop.
                            while (commandQueue.size() == 0) {
                                try {
                                    commandQueue.wait();
                                } catch (InterruptedException e) {
                                }
                            }
                            // peek, not poll: the command stays at the head while it runs, so it
                            // still counts as pending.
                            command = commandQueue.peek();
                        }

                        this.cancelRequested = false;

                        ProfilingData response = executeEvent(command);
                        // An error stored while the command ran is turned into an IOException,
                        // which ends the loop with UNRECOVERABLE_ERROR.
                        if (this.error != null) {
                            throw new IOException();
                        }
                        ProfilingData processed;
                        if (response != null) {
                            processed = processResponse(response, command);
                            if (this.error != null) {
                                throw new IOException();
                            }

                            // Unsupported replies go out as COMMAND_PROCESSED instead of
                            // DATA_AVAILABLE; both go to the command's own listener, or to the
                            // connection-wide one when it has none.
                            if ((processed instanceof UnsupportedMessage)) {
                                if (DEBUG) {
                                    System.err.println("raising processed event " + processed.getCommandType());
                                }
                                fireEvent(new AgentComEvent(this, CommEventType.COMMAND_PROCESSED, processed), command.listener);
                            } else {
                                if (DEBUG) {
                                    System.err.println("raising event " + processed.getCommandType());
                                }
                                fireEvent(new AgentComEvent(this, CommEventType.DATA_AVAILABLE, processed), command.listener);
                            }

                            recordResponseMeta(processed);
                        }

                        this.error = null;

                        // Removing the finished head and notifying wakes waitForPendingEvents
                        // callers as well as the loop itself.
                        synchronized (commandQueue) {
                            commandQueue.removeFirst();
                            commandQueue.notifyAll();
                        }
                    }
                    // The loop ends only after a DISCONNECT, KILL or INTERRUPT command has run;
                    // the exception thrown after it sends the thread through the same cleanup as a
                    // broken connection.
                    while ((command.commandType != CommandType.DISCONNECT) &&
                            (command.commandType != CommandType.KILL) &&
                            (command.commandType != CommandType.INTERRUPT));

                    throw new DisconnectException();
                }
            }
        } catch (IOException ioe) {
            // Cleanup order: dispose the session, ignoring its failures, then close the transport,
            // then fire a single final event.
            if ((printAllExceptions) && (!(ioe instanceof DisconnectException))) {
                ioe.printStackTrace();
            }

            try
            {
                closeSession();
            } catch (Throwable ignored) {
            }

            closeConnection();
            if (this.error != null) {
                fireEvent(new AgentComEvent(this, CommEventType.UNRECOVERABLE_ERROR,
                        new ErrorMessage(this.error, this.snapshotFile)));
            } else {
                fireEvent(new AgentComEvent(this, CommEventType.CONNECTION_LOST, null));
            }
        } catch (Throwable throwable) {
            // Errors are always printed; an OutOfMemoryError is rethrown only after the final
            // event has been fired.
            if ((printAllExceptions) || ((throwable instanceof Error))) {
                throwable.printStackTrace();
            }

            try
            {
                closeSession();
            } catch (Throwable ignored) {
            }
            closeConnection();
            if (this.error != null) {
                fireEvent(new AgentComEvent(this, CommEventType.UNRECOVERABLE_ERROR,
                        new ErrorMessage(this.error, this.snapshotFile)));
            } else {
                fireEvent(new AgentComEvent(this, CommEventType.CONNECTION_LOST, null));
            }

            if ((throwable instanceof OutOfMemoryError)) {
                throwable.printStackTrace();
                throw ((OutOfMemoryError)throwable);
            }
        }
    }

    /**
     * Sends the version request with a zero length and expects the fixed marker value, then a
     * version string. Any version of 36 or more is accepted and the marker is echoed back. A reply
     * of "35" is rejected, and so is an unparsable string, because compatible stays false; both
     * fire WRONG_LIBRARY_VERSION.
     */
    protected boolean negotiateVersion() throws IOException
    {
        this.writer.writeInt(CommandType.GET_LIBRARY_VERSION.getId());
        this.writer.writeInt(0);
        this.writer.flush();

        int magic = this.reader.readInt();
        if (magic != -889270259) {
            System.err.println("protocol version: wrong magic number: " + Integer.toHexString(magic));
            fireEvent(new AgentComEvent(this, CommEventType.INVALID_LIBRARY_VERSION_ANSWER, null));
            return false;
        }

        boolean compatible = false;
        try {
            this.protocolVersion = Integer.parseInt(this.reader.readUTF());
            compatible = this.protocolVersion >= 36;

            if (!compatible)
                System.err.println("incompatible protocol version: library: " + this.protocolVersion + " frontend: " + 37 + ", minimum: " + 36);
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }

        if (compatible) {
            this.writer.writeInt(-889270259);
            this.writer.flush();
            return true;
        }

        fireEvent(new AgentComEvent(this, CommEventType.WRONG_LIBRARY_VERSION, null));
        return false;
    }

    /**
     * The reply starts with a timestamp followed by three skipped fields and then the id width;
     * the offset is read once that width is in effect and is applied to both streams.
     */
    protected void negotiateIdSize()
            throws IOException
    {
        this.writer.writeInt(CommandType.ID_SIZE.getId());
        this.writer.writeInt(0);
        this.writer.flush();

        this.timestamp = this.reader.readLong();
        this.reader.readInt();
        this.reader.readLong();
        this.reader.readInt();
        this.idSize = this.reader.readInt();
        this.reader.setIdSize(this.idSize);
        this.writer.setIdSize(this.idSize);

        long offset = this.reader.readOffset();
        this.reader.setOffset(offset);
        this.writer.setOffset(offset);
    }

    /**
     * Order matters: version first, then id width, then the subclass handshake over the configured
     * streams. Either rejection closes the transport, while an IOException here is left for run to
     * handle.
     */
    protected boolean setupConnection()
            throws IOException
    {
        if (!negotiateVersion()) {
            closeConnection();
            return false;
        }

        negotiateIdSize();
        if (!onHandshake(this.writer, this.reader)) {
            closeConnection();
            return false;
        }
        return true;
    }

    /**
     * Default accepts at once; an override can exchange extra data over the negotiated streams and
     * return false to refuse the connection.
     */
    protected boolean onHandshake(CommOutputStream output, CommInputStream input)
            throws IOException
    {
        return true;
    }

    /**
     * After this, events for commands without their own listener reach no one.
     */
    public void clearListener()
    {
        this.listener = null;
    }

    public int sendCommand(CommandType commandType)
    {
        return sendCommand(commandType, null);
    }

    public int sendUniqueCommand(CommandType commandType)
    {
        return sendUniqueCommand(commandType, null, null);
    }

    public int sendUniqueCommand(CommandType commandType, CustomSerializable parameters) {
        return sendUniqueCommand(commandType, parameters, null);
    }

    /**
     * Returns -1 if a command of the same type is already queued, including the one in flight. The
     * check and the enqueue happen under one lock, so two callers cannot both add one; the nested
     * sendCommand takes the same reentrant lock.
     */
    public int sendUniqueCommand(CommandType commandType, CustomSerializable parameters, CommListener listener)
    {
        synchronized (this.commandQueue)
        {
            for (CommandEvent command : this.commandQueue) {
                if (command.commandType == commandType) {
                    return -1;
                }
            }
            return sendCommand(commandType, parameters, listener);
        }
    }

    public int sendCommand(CommandType commandType, CustomSerializable parameters)
    {
        return sendCommand(commandType, parameters, null);
    }

    /**
     * FileNameOnlyParameters pick up the flag as it is at enqueue time. The returned id matches
     * the event id on the resulting events; for example, the first command queued gets 1.
     */
    public int sendCommand(CommandType commandType, CustomSerializable parameters, CommListener listener)
    {
        if ((parameters instanceof FileNameOnlyParameters)) {
            ((FileNameOnlyParameters)parameters).setFileNameOnly(this.fileNameOnly);
        }
        int id;
        synchronized (this.commandQueue) {
            CommandEvent command = new CommandEvent(commandType, parameters, listener, ++this.commandCounter);
            this.commandQueue.add(command);
            if (DEBUG) {
                System.err.println("added command " + commandType + " to commandList, id " +
                        command.id);
            }
            this.commandQueue.notifyAll();
            id = command.id;
        }
        return id;
    }

    /**
     * Skips the queue and runs on the caller's thread; the lock is held only to take an id. The
     * synchronized executeEvent keeps this from overlapping the loop's own command, and the result
     * is null while not attached.
     */
    public ProfilingData sendCommandSync(CommandType commandType, CustomSerializable parameters) throws IOException
    {
        CommandEvent command;
        synchronized (this.commandQueue) {
            command = new CommandEvent(commandType, parameters, null, ++this.commandCounter);
        }
        return executeEvent(command);
    }

    /**
     * Returns null while not attached. Commands the session claims run in-process and the rest go
     * to the agent; a CancelException becomes a null result, so run simply drops the command.
     */
    protected synchronized ProfilingData executeEvent(CommandEvent command) throws IOException
    {
        if (DEBUG) {
            System.err.println("executing command " + command.commandType + ", event id " + command.id + ", attached " +
                    this.attached);
        }
        ProfilingData response = null;
        try {
            if (this.attached) {
                if (isJavaCommand(command)) {
                    response = dispatchEvent(command);
                    if (DEBUG) {
                        System.err.println("handled java command " + command.commandType + ", event id " + command.id);
                    }
                } else {
                    response = transmitCommand(command);
                }
            }
        } catch (CancelException ignored) {
        }
        return response;
    }

    /**
     * The header sends the type, the event id and the parameter length three times, and the agent
     * answers true on a length mismatch. Otherwise the CRC32 and the bytes follow, and the agent
     * answers true on a CRC mismatch. Either failure sends a resync and repeats the whole exchange
     * until both checks pass; only then is the reply read.
     */
    private ProfilingData transmitCommand(CommandEvent command) throws IOException
    {
        byte[] parameterBytes;
        while (true) {
            this.packetWriter.resetCount();
            this.writer.writeInt(command.commandType.getId());
            this.writer.writeInt(command.id);
            parameterBytes = serializeParameters(command);
            this.writer.writeInt(parameterBytes.length);

            this.writer.writeInt(parameterBytes.length);
            this.writer.writeInt(parameterBytes.length);
            this.writer.flush();
            if (this.reader.readBoolean()) {
                if (DEBUG) {
                    System.err.println("wrong length for command " + command.commandType + " (" +
                            this.packetWriter.getCount() +
                            " bytes), event id " + command.id);
                }
                sendResync();
            }
            else {
                CRC32 crc = new CRC32();
                crc.reset();
                crc.update(parameterBytes);
                // CRC32 gives an unsigned 32-bit value in a long, and the cast keeps the low 32
                // bits; for example 0xFFFFFFFF is sent as -1.
                this.writer.writeInt((int)crc.getValue());
                this.writer.write(parameterBytes);
                this.writer.flush();

                if (!this.reader.readBoolean()) {
                    break;
                }
                if (DEBUG)
                    System.err.println("wrong crc for command " + command.commandType + " (" +
                            this.packetWriter.getCount() +
                            " bytes), event id " + command.id);
                sendResync();
            }
        }
        if (DEBUG) {
            System.err.println("wrote command " + command.commandType + " (" +
                    this.packetWriter.getCount() +
                    " bytes), event id " + command.id);
        }

        return readResponse(this.reader);
    }

    /**
     * Sends 1000 zero bytes and then a single 1; nothing is flushed here, so the bytes leave
     * together with the next header's flush.
     */
    private void sendResync() throws IOException
    {
        for (int i = 0; i < 1000; i++) {
            this.writer.write(0);
        }
        this.writer.write(1);
    }

    /**
     * Parameters are written into a separate buffer with the same id width, so their length and
     * CRC can be sent before the bytes themselves; null parameters give an empty array and a
     * length of 0.
     */
    private byte[] serializeParameters(CommandEvent command) throws IOException
    {
        byte[] bytes;
        if (command.parameters != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            CommOutputStream output = new CommOutputStream(buffer);
            output.setIdSize(this.idSize);
            command.parameters.writeCustom(output, getProtocolVersion());
            output.flush();
            bytes = buffer.toByteArray();
        } else {
            bytes = new byte[0];
        }
        return bytes;
    }

    protected void setCurrentEventId(int eventId)
    {
        this.lastEventId = eventId;
    }

    /**
     * Records the event id so progress reports carry it, and returns null when no session is
     * attached. Data from the session is stamped with type, id and the current time. When a
     * callback exists, the data is first fired to the connection-wide listener, then the callback
     * runs, and run still delivers the returned data as usual.
     */
    protected ProfilingData dispatchEvent(CommandEvent command) throws IOException
    {
        this.lastEventId = command.id;
        if (this.session == null) {
            return null;
        }
        try {
            ProfilingDataResult result = this.session.executeCommand(command.commandType, command.parameters);

            if (result.getData() != null) {
                result.getData().setCommandType(command.commandType);
                result.getData().setEventId(command.id);
                result.getData().setTimeStamp(System.currentTimeMillis());
            }
            if (result.getCallback() != null) {
                if (result.getData() != null) {
                    fireEvent(new AgentComEvent(this, CommEventType.DATA_AVAILABLE, result.getData()));
                }

                result.runCallback();
            }
            return result.getData();
        } catch (CancelException e) {
            throw e;
        } catch (RuntimeException e) {
            setError(e);
            throw e;
        } catch (IOException e) {
            setError(e);
            throw e;
        } catch (Error e) {
            setError(e);
            throw e;
        }
    }

    /**
     * One-shot: the flag is cleared as the exception is thrown, so a single request cancels a
     * single operation.
     */
    public void checkCancelled()
    {
        if (this.cancelRequested) {
            this.cancelRequested = false;
            throw new CancelException();
        }
    }

    public void setState(ProgressStage stage, int current, String message) {
        setState(stage, current, this.lastEventId, message);
    }

    /**
     * Checks for cancel first, so every progress report from a long operation is a cancel point.
     * Only changes are sent: reporting (A, 5) twice gives one event, and (A, 6) gives a second.
     * Events go straight to the connection-wide listener.
     */
    public void setState(ProgressStage stage, int current, int eventId, String message)
    {
        checkCancelled();
        if ((stage != this.lastState) || (current != this.lastStateCode)) {
            this.lastState = stage;
            this.lastStateCode = current;

            if (this.listener != null)
                this.listener.handleEvent(new AgentComEvent(this, stage, current, eventId, message));
        }
    }

    /**
     * With no session attached, every command goes to the agent.
     */
    protected boolean isJavaCommand(CommandEvent command) {
        return (this.session != null) && (this.session.handlesCommand(command.commandType, command.parameters));
    }

    /**
     * An interrupt ends the sleep early and is not passed on.
     */
    protected void sleepMillis(int millis)
    {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * CONNECTION_ESTABLISHED also sets connectionEstablished. Broadcast types first go to the
     * listener of every queued command, the one in flight included, under the queue lock. The
     * event then goes to the given listener, or the connection-wide one when none is given. A
     * listener's exception is printed and does not stop delivery.
     */
    protected void fireEvent(AgentComEvent event, CommListener commandListener) {
        if (event.getType() == CommEventType.CONNECTION_ESTABLISHED) {
            this.connectionEstablished = true;
        }
        if (event.getType().isBroadcast()) {
            synchronized (this.commandQueue) {
                for (CommandEvent command : this.commandQueue)
                    if (command.listener != null)
                        try {
                            command.listener.handleEvent(event);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
            }
        }
        if (commandListener == null) {
            commandListener = this.listener;
        }
        if (commandListener != null)
            try {
                commandListener.handleEvent(event);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
    }

    protected void fireEvent(AgentComEvent event)
    {
        fireEvent(event, null);
    }

    public ConnectionState getConnectionState() {
        return this.connectionState;
    }

    public VmInterface getVmInterface() {
        return this.vmInterface;
    }

    public boolean isSanitized() {
        return this.sanitized;
    }

    /**
     * Needs the handshake to have set vmName and vmVersion. The version check compares strings,
     * not numbers: "1.8.0" and "1.6" pass, while "1.5.0" fails because '5' sorts before '6'.
     */
    public boolean isHotSpot()
    {
        return (this.vmName.startsWith("Java HotSpot")) && (this.vmVersion.compareTo("1.6") >= 0);
    }

    public int getIdSize() {
        return this.idSize;
    }

    /**
     * Blocks until the queue is empty, including the command in flight. Only run removes entries,
     * so calling this on the connection thread would wait forever; interrupts are printed and the
     * wait goes on.
     */
    public void waitForPendingEvents()
    {
        if (DEBUG) {
            System.err.println("wait for pending events");
        }
        synchronized (this.commandQueue) {
            while (!this.commandQueue.isEmpty()) {
                try {
                    this.commandQueue.wait();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (DEBUG)
            System.err.println("no more pending events");
    }

    public List getClassListItems()
    {
        return this.classList;
    }

    public void setClassList(List classList) {
        this.classList = classList;
    }

    public RecordingType getInstrumentation()
    {
        return this.instrumentation;
    }

    public boolean isEnabled()
    {
        return true;
    }

    public boolean hasSession()
    {
        return this.session != null;
    }

    public boolean hasHotspotCapability() {
        return (this.session != null) && (this.session.hasHotspotCapability());
    }

    public boolean hasExtendedCapability()
    {
        return (this.session != null) && (this.session.hasExtendedCapability());
    }

    public MonitorSnapshot getMonitorUsage() {
        return this.monitorUsage;
    }

    public boolean isConnectionEstablished()
    {
        return this.connectionEstablished;
    }

    public void setSession(SessionBase session) {
        this.session = session;
    }

    protected SessionBase getSession()
    {
        return this.session;
    }

    /**
     * Without a session there is no limit.
     */
    public int getEventLimit() {
        return this.session == null ? Integer.MAX_VALUE : this.session.getEventLimit();
    }

    public boolean isFileNameOnly() {
        return this.fileNameOnly;
    }

    protected ConnectionSettings getSettings() {
        return this.settings;
    }

    /**
     * Id 0 gives null. Descriptors are cached by id behind weak references, so an unused one can
     * be collected and is rebuilt on the next request; descriptors made here have no name. The
     * first call on any instance starts the shared cleaner.
     */
    public Descriptor getDescriptor(int id)
    {
        Descriptor descriptor = null;
        if (id == 0) {
            return null;
        }
        synchronized (this.descriptorLock) {
            if (descriptorCleaner == null) {
                descriptorCleaner = new DescriptorCleaner(this);
                descriptorCleaner.start();
            }
            WeakReference reference = (WeakReference)this.descriptorsById.get(id);
            if (reference == null) {
                descriptor = new Descriptor(id, null);
                reference = new WeakReference(descriptor);
                this.descriptorsById.put(id, reference);
            } else {
                descriptor = (Descriptor)reference.get();
                if (descriptor == null) {
                    descriptor = new Descriptor(id, null);
                    reference = new WeakReference(descriptor);
                    this.descriptorsById.put(id, reference);
                }
            }
        }
        return descriptor;
    }

    /**
     * The thread as the last thread response named it; a thread not seen yet has no text.
     */
    public Descriptor getThreadDescription(int threadId)
    {
        // The int id is boxed as Long for the lookup, and a new Descriptor is built on every call
        // instead of coming from a cache.
        ThreadInfoImpl threadInfo = (ThreadInfoImpl)this.threadMap.get(Long.valueOf(threadId));
        return new Descriptor(threadId, threadInfo == null ? null : threadInfo.getName());
    }

    /**
     * Each new name takes the next counter value. If "a" gets 1 and "b" gets 2, and "a" is then
     * collected, asking for "a" again gives it 3, so ids of collected names are never reused.
     */
    public Descriptor getDescriptor(String name)
    {
        Descriptor descriptor = null;
        if (name == null) {
            return null;
        }
        synchronized (this.descriptorLock) {
            if (descriptorCleaner == null) {
                descriptorCleaner = new DescriptorCleaner(this);
                descriptorCleaner.start();
            }
            WeakReference reference = (WeakReference)this.descriptorsByName.get(name);
            if (reference == null) {
                descriptor = new Descriptor(++this.descriptorCounter, name);
                reference = new WeakReference(descriptor);
                this.descriptorsByName.put(name, reference);
            } else {
                descriptor = (Descriptor)reference.get();
                if (descriptor == null) {
                    descriptor = new Descriptor(++this.descriptorCounter, name);
                    reference = new WeakReference(descriptor);
                    this.descriptorsByName.put(name, reference);
                }
            }
        }
        return descriptor;
    }

    /**
     * 37 until negotiateVersion has read the agent's version.
     */
    public int getProtocolVersion() {
        return this.protocolVersion;
    }

    /**
     * Returns a copy, so later thread replies do not change a list already handed out.
     */
    public List getSessionThreads()
    {
        return new ArrayList(this.threadMap.values());
    }

    public void setAdditionalTelemetry(List telemetryInfos)
    {
        this.additionalTelemetry = telemetryInfos;
    }

    public List getAdditionalTelemetry()
    {
        return this.additionalTelemetry;
    }
}
