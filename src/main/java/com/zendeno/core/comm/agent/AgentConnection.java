package com.zendeno.core.comm.agent;

import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.data.AllocationHotspots;
import com.zendeno.api.platform.data.CpuHotspots;
import com.zendeno.api.platform.data.ProbeInfo;
import com.zendeno.api.platform.data.RecordedHeapUsage;
import com.zendeno.api.platform.descriptors.ArrayDescriptor;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.parameters.Aggregation;
import com.zendeno.api.platform.parameters.Liveness;
import com.zendeno.api.platform.parameters.ThreadStatus;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.comm.CommandListener;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.adapter.SetAdapter;
import com.zendeno.core.comm.data.AllocationHotspotUpdateCommand;
import com.zendeno.core.comm.data.ClassTreeModel;
import com.zendeno.core.comm.data.CpuHotspotsData;
import com.zendeno.core.comm.data.EmptyResponse;
import com.zendeno.core.comm.data.HotspotListResponse;
import com.zendeno.core.comm.data.HotspotsData;
import com.zendeno.core.comm.data.IndexedTableResponse;
import com.zendeno.core.comm.data.ObjectRegistry;
import com.zendeno.core.comm.data.PayloadData;
import com.zendeno.core.comm.data.ProbeStatusResponse;
import com.zendeno.core.comm.data.ComponentType;
import com.zendeno.core.comm.data.ProfilingData;
import com.zendeno.core.comm.data.RecordedHeapUsageData;
import com.zendeno.core.comm.data.ThreadsResponse;
import com.zendeno.core.comm.data.TreeMessage;
import com.zendeno.core.comm.event.AgentComEvent;
import com.zendeno.core.comm.event.CommEventType;
import com.zendeno.core.comm.event.CommListener;
import com.zendeno.core.comm.request.ClassFilter;
import com.zendeno.core.comm.request.CountedRequest;
import com.zendeno.core.comm.request.DirectoryUploadRequest;
import com.zendeno.core.comm.request.FilterRequest;
import com.zendeno.core.comm.request.ModeRequest;
import com.zendeno.core.comm.request.ObjectListRequest;
import com.zendeno.core.comm.request.PagedRequest;
import com.zendeno.core.comm.request.ScopeType;
import com.zendeno.core.comm.request.SelectedIdsRequest;
import com.zendeno.core.comm.request.AsyncSitesRequest;
import com.zendeno.core.comm.request.ThreadState;
import com.zendeno.core.comm.request.ClassFilterMode;
import com.zendeno.core.comm.request.BooleanRequest;
import com.zendeno.core.comm.request.ObjectScope;
import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.classdump.HeapItemClass;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.classdump.MethodInfo;
import com.zendeno.core.classdump.Hotspot;
import com.zendeno.core.classdump.ProfilingHotspot;
import com.zendeno.core.classdump.TaggedId;
import com.zendeno.core.concurrent.SimpleLatch;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Connection to a profiling agent. Synchronous calls block on a single latch that handleEvent
 * releases. A response, a successful connect or any failure event counts it down.
 */
public class AgentConnection implements Connection, CommListener {
    /**
     * Subclasses must set this before calling connect(), since every method dereferences it
     * without a check.
     */
    protected CommandListener agent;
    protected boolean connectFailed = false;

    private ProfilingData response;
    private ProbeInfoImpl probeInfo;

    private SimpleLatch responseLatch;
    private ConnectionListener listener;
    /**
     * Keyed by HeapValueType, so that each non-class type gets one shared descriptor instance.
     */
    private Map descriptorCache = new HashMap();
    /**
     * The command currently awaited by sendCommandSync. handleEvent uses it to drop thread
     * responses nobody asked for.
     */
    protected CommandType pendingCommand;

    /**
     * Set by getPayloadHotspots and reused by getPayloadHotspotBacktrace, which fails with a null
     * pointer if it runs first.
     */
    private SelectedIdsRequest payloadFilter;

    public AgentConnection(ConnectionListener listener) {
        this.listener = listener;
    }

    public AgentConnection() {
    }

    /**
     * Closes this agent connection without waiting for confirmation.
     */
    public void close() {
        try {
            // Passing false means this does not wait for the agent to confirm the close.
            agent.disconnect(false);
            if (listener != null) {
                listener.connectionStateChanged(CommEventType.CLOSED);
            }		
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Disconnects from this agent and waits for the confirmation.
     */
    public void disconnect() {
        // The latch is armed before closing so that the event the close triggers cannot be missed.
        startLatch();
        close();
        // The latch is released only by a handled event, so this blocks until the close is
        // reported.
        awaitLatch();
    }

    /**
     * Connect to the agent.
     * @throws IOException if no connection could be established
     */
    public void connect() throws IOException {
        // The latch must exist before connect() starts. Otherwise a fast CONNECTION_ESTABLISHED
        // would count down nothing and the wait would never end.
        startLatch();
        agent.startThread();
        awaitLatch();
        // notifyFailed sets this flag before it releases the latch, so the flag can be read once
        // the wait returns. An interrupted wait is no connection either, and the connection that
        // may still come up is closed.
        if (!connectFailed && Thread.currentThread().isInterrupted()) {
            close();
        }
        if (connectFailed || Thread.currentThread().isInterrupted()) {
            throw new IOException("Could not connect to agent");
        }
    }

    public CommandListener getAgent() {
        return agent;
    }

    /**
     * Tells this connection to record CPU data.
     *
     * @param recordCpu indicates if CPU recording should take place
     */
    public void recordCpuData(boolean recordCpu) {
        agent.sendCommand(CommandType.SET_RECORD_CPU, new AsyncSitesRequest(recordCpu, null));
    }

    /**
     * Tells this connection to record allocations.
     *
     * @param sendAllocations <code>true</code> if allocations should be recorded, <code>false</code> if allocation recording
     * should stop
     */
    public void recordAllocations(boolean sendAllocations) {
        agent.sendCommand(CommandType.SET_RECORD_ALLOC, new AsyncSitesRequest(sendAllocations, null));
    }

    public ProbeInfo getProbeInfo() {
        // The probe info is built lazily on first use and then cached for the life of the
        // connection.
        if (probeInfo == null) {
            Map result = agent.getProbeNames();
            probeInfo = new ProbeInfoImpl(result);
        }
        return probeInfo;
    }

    public Set getTotalHeapUsage() {
        EmptyResponse result = (EmptyResponse) sendCommandSync(CommandType.TOTAL_HEAP_USAGE, null);

        return new SetAdapter(result.getInstances());
    }

    public RecordedHeapUsage getRecordedHeapUsage(boolean includeParent) {
        return (RecordedHeapUsageData) sendCommandSync(CommandType.HEAP_USAGE, new BooleanRequest(includeParent));
    }

    public Tree getAllocationTree(Aggregation aggregation, Liveness liveness, Descriptor[] classOrArrayDescriptors, boolean invert) {
        ClassFilter filter = toClassFilter(classOrArrayDescriptors);

        PagedRequest request = new PagedRequest(true,
                ScopeType.fromXmlValue(aggregation.getName()),
                ObjectScope.fromCode(liveness.getName()), null, null, invert, filter, true);
        HotspotListResponse response = (HotspotListResponse) sendCommandSync(CommandType.ALLOCATION_UPDATE, request);
        return response.getDataSet();
    }

    public Tree getAllocationTree(Aggregation aggregation, Liveness liveness, String nameRegEx, boolean invert) {
        ClassFilter filter = ClassFilter.ALL;
        if (nameRegEx != null) {
            filter = new ClassFilter(nameRegEx);
        }
        PagedRequest request = new PagedRequest(true,
                ScopeType.fromXmlValue(aggregation.getName()),
                ObjectScope.fromCode(liveness.getName()), null, null, invert, filter, true);
        HotspotListResponse response = (HotspotListResponse) sendCommandSync(CommandType.ALLOCATION_UPDATE, request);
        return response.getDataSet();
    }

    private ClassFilter toClassFilter(Descriptor[] classOrArrayDescriptors) {
        ClassFilter filter = ClassFilter.ALL;
        if (classOrArrayDescriptors != null) {
            // Each entry maps one to one to a descriptor. An empty array gives a filter with no
            // classes, while null gives ALL.
            HeapItemClass[] classFilters = new HeapItemClass[classOrArrayDescriptors.length];
            for (int i = 0; i < classOrArrayDescriptors.length; i++) {
                Descriptor classOrArrayDescriptor = classOrArrayDescriptors[i];
                if (classOrArrayDescriptor instanceof ClassData) {
                    ClassData cd = (ClassData) classOrArrayDescriptor;
                    classFilters[i] = new HeapItemClass(HeapValueType.INSTANCE_OF_CLASS, cd.getObjectId());
                } else if (classOrArrayDescriptor instanceof ArrayDescriptor) {
                    ArrayDescriptor ad = (ArrayDescriptor) classOrArrayDescriptor;
                    // Array types are identified by their type code alone, so the class id is 0.
                    classFilters[i] = new HeapItemClass(HeapValueType.fromCode(ad.getType().getId()), 0L);
                } else {
                    // Any other descriptor type aborts the whole conversion.
                    throw new IllegalArgumentException("classOrArrayDescriptors can only contain instances of type ClassDescriptor or ArrayDescriptor");
                }
            }
            filter = new ClassFilter(classFilters, agent.getClassList().getClassTable());
        }
        return filter;
    }

    public Tree getAllocationHotspotBacktrace(ProfilingValue spot) {
        ProfilingHotspot exactArg = (ProfilingHotspot) spot;
        int itemId = exactArg.getItem().getItemId();

        ObjectListRequest request = new ObjectListRequest(Collections.singletonList(new TaggedId(Long.valueOf(itemId), exactArg.getLineNumber())), 0, 0);
        TreeMessage tm = (TreeMessage) sendCommandSync(CommandType.EXPAND_ALLOCATION_HOTSPOT_NODE, request);
        return tm.getTree();
    }

    public AllocationHotspots getAllocationHotspots(Aggregation aggregation, Liveness liveness, Descriptor[] classOrArrayDescriptors, boolean calledClasses, boolean cumulateClasses) {

        ClassFilter filter = toClassFilter(classOrArrayDescriptors);

        FilterRequest request = new FilterRequest(true, ScopeType.fromXmlValue(aggregation.getName()),
                ObjectScope.fromCode(liveness.getName()), null, calledClasses, filter, toFilterMode(cumulateClasses), false);

        return (AllocationHotspotUpdateCommand) sendCommandSync(CommandType.ALLOCATION_HOTSPOT_UPDATE, request);
    }

    public AllocationHotspots getAllocationHotspots(Aggregation aggregation, Liveness liveness, String nameRegEx, boolean calledClasses, boolean cumulateClasses) {
        ClassFilter filter = ClassFilter.ALL;
        if (nameRegEx != null) {
            filter = new ClassFilter(nameRegEx);
        }
        FilterRequest request = new FilterRequest(true,
                ScopeType.fromXmlValue(aggregation.getName()),ObjectScope.fromCode(liveness.getName()), null, calledClasses, filter, toFilterMode(cumulateClasses), false);

        return (AllocationHotspotUpdateCommand) sendCommandSync(CommandType.ALLOCATION_HOTSPOT_UPDATE, request);
    }

    /**
     * Returns the callers of the specified payload spot as a tree.
     * Uses the filter of the last call to {@link #getPayloadHotspots}.
     *
     * @param theHotspot the spot whose backtrace shall be returned
     * @return the backtrace tree, or <code>null</code> if there is none
     */
    public Tree getPayloadHotspotBacktrace(ProfilingValue theHotspot) {
        Integer hotspotId = ((Hotspot) theHotspot).getId();
        // The filter is narrowed to this single hotspot. The change stays in payloadFilter until
        // the next getPayloadHotspots call replaces it.
        payloadFilter.setIds(Collections.singleton(hotspotId));
        payloadFilter.setEnabled(false);

        IndexedTableResponse response = (IndexedTableResponse) sendCommandSync(CommandType.PAYLOAD_HOTSPOT_UPDATE, payloadFilter);
        // The hotspot is looked up by its id, and that id is used as the index.
        Hotspot hotspot = response.getObjectAt(hotspotId.intValue());
        if (hotspot != null && hotspot.getParent() != null) {
            return hotspot.getParent().getTree();
        }
        return null;
    }

    /**
     * Returns the hotspots of the given payload.
     *
     * @param name the name of the payload
     * @param threads the threads associated with this payload
     * @param aggregation the aggregation scope for the hotspot recording
     * @param threadStat indicates the statuses of threads in which the data is recorded
     * @return a collection of hotspot entries
     */
    public Collection getPayloadHotspots(String name, Collection threads, Aggregation aggregation, ThreadStatus threadStat) {

        // A fresh filter is stored here so that later backtrace calls reuse the same name, threads
        // and scope.
        payloadFilter = new SelectedIdsRequest(
                ScopeType.fromXmlValue(aggregation.getName()),
                toThreadIds(threads), ThreadState.fromXmlValue(threadStat.getName()), name, null);

        IndexedTableResponse response = (IndexedTableResponse) sendCommandSync(CommandType.PAYLOAD_HOTSPOT_UPDATE, payloadFilter);
        return response.getAllValues();
    }

    /**
     * Returns a recording of CPU usage.
     *
     * @param threads the threads from which the recording is to be obtained
     * @param aggregation the aggregation scope for the hotspot recording
     * @param threadStat indicates the statuses of threads that shall be returned
     * @return the CPU hotspots
     */
    public CpuHotspots getCpuHotspots(Collection threads, Aggregation aggregation, ThreadStatus threadStat,
            boolean calledClasses) {
        ModeRequest request = new ModeRequest(true,
                ScopeType.fromXmlValue(aggregation.getName()),
                toThreadIds(threads), null, ThreadState.fromXmlValue(threadStat.getName()), toFilterMode(calledClasses), true, false); 

        CpuHotspotsData result = (CpuHotspotsData) sendCommandSync(CommandType.HOTSPOT_TREE_UPDATE, request);

        return result;
    }

    /**
     * Returns a recording invocation tree.
     *
     * @param threads the threads from which the recording is to be obtained
     * @param aggregation the aggregation scope for the recording
     * @param threadStat indicates the statuses of threads that shall be returned
     * @return the collected tree
     */
    public Tree getCpuTree(Collection threads, Aggregation aggregation, ThreadStatus threadStat) {
        CountedRequest request = new CountedRequest(
                ScopeType.fromXmlValue(aggregation.getName()),
                toThreadIds(threads), null, null, ThreadState.fromXmlValue(threadStat.getName()), true);

        HotspotsData result = (HotspotsData) sendCommandSync(CommandType.INVOCATION_TREE_UPDATE, request);
        // Start times are shifted by the agent's start time offset before the tree is returned.
        result.shiftStartTimes(agent.getTimeOffset());
        return result.getRecording();
    }

    public Collection getThreadInfos() {
        ThreadsResponse result = (ThreadsResponse) sendCommandSync(CommandType.THREAD_DESCRIPTIONS, null);
        result.shiftStartTimes(agent.getTimeOffset());
        return result.getThreads();
    }

    /**
     * Returns the caller of the specified CPU spot as a tree.
     *
     * @param theHotspot the spot whose backtrace shall be returned
     * @return the backtrace tree
     */
    public Tree getCpuHotspotBacktrace(ProfilingValue theHotspot) {
        ProfilingHotspot exactArg = (ProfilingHotspot) theHotspot;
        int itemId = exactArg.getItem().getItemId();

        ObjectListRequest request = new ObjectListRequest(Collections.singletonList(new TaggedId(Long.valueOf(itemId), exactArg.getLineNumber())), 0, 0);
        TreeMessage tm = (TreeMessage) sendCommandSync(CommandType.EXPAND_HOTSPOT_NODE, request);
        return tm.getTree();
    }

    /**
     * @param theThreads a collection of <code>ThreadInfo</code> objects, may be <code>null</code>
     * @return a set of thread ids of the given threads, or <code>null</code> if no collection was given
     */
    private static Set toThreadIds(Collection theThreads) {
        // A null collection stays null and is passed through as null, which differs from an empty
        // set.
        if (theThreads == null) {
            return null;
        }
        Set result = new HashSet();
        for (Iterator it = theThreads.iterator(); it.hasNext();) {
            // Each element must be a ThreadInfo, or the cast throws a ClassCastException.
            result.add(((ThreadInfo) it.next()).getThreadId());
        }
        return result;
    }

    /**
     * Sends a command to the remote server.
     *
     * @param command the command to send
     * @param request the arguments
     */
    public void sendCommand(CommandType command, CustomSerializable request) {
        agent.sendCommand(command, request);
    }

    /**
     * Sends a command to the remote server, and registers a callback for this command.
     *
     * @param command the command to send
     * @param request the arguments
     * @param theHandler a listener for the answer to this command
     */
    public int sendCommand(CommandType command, CustomSerializable request, CommListener theHandler) 
    {
        // Returns the id that the agent assigns to the queued command.
        return agent.sendCommand(command, request, theHandler);
    }

    public int sendUniqueCommand(CommandType command, CustomSerializable requestData, CommListener theHandler) {
        return agent.sendUniqueCommand(command, requestData, theHandler);
    }

    /**
     * The method is synchronized because there is only one response field and one latch, so only
     * one synchronous command may be in flight.
     */
    public synchronized ProfilingData sendCommandSync(CommandType command, CustomSerializable requestOptions) {
        // The response is cleared first, so a failure event that releases the latch makes this
        // return null.
        response = null;
        pendingCommand = command;
        // The latch is armed before sending, so a response that arrives immediately still counts
        // down this latch.
        startLatch();
        agent.sendCommand(command, requestOptions);
        awaitLatch();
        return response;
    }

    private void startLatch() {
        responseLatch = new SimpleLatch(1);
    }

    private void awaitLatch() {
        try {
            responseLatch.await();
        } catch (InterruptedException e) {
            // The interrupt is kept for the caller, which continues with whatever response is
            // present, possibly null.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    protected final void releaseLatch() {
        // Events can arrive before any latch has been created.
        if (responseLatch != null) {
            responseLatch.countDown();
        }
    }

    public void handleEvent(AgentComEvent event) {
        CommEventType type = event.getType();
        switch (type) {
        case CONNECTION_ESTABLISHED:
            releaseLatch();
            break;
        case CONNECTION_LOST:
        case TIMED_OUT:
        case UNKNOWN_HOST:
        case NO_VALID_PORT:
        case UNRECOVERABLE_ERROR:
        case WRONG_LIBRARY_VERSION:
        case INVALID_LIBRARY_VERSION_ANSWER:
            notifyFailed(type);
            break;
        case RETRYING:
            System.err.println("ZendeNo> Could not open a connection to the native agent. Retrying.");
            break;
        case DATA_AVAILABLE:
            // Thread responses that were not requested must not complete an unrelated synchronous
            // command.
            if (pendingCommand != CommandType.THREAD_DESCRIPTIONS && event.getData() instanceof ThreadsResponse) {
                return;
            }
            // These data types arrive unrequested and must neither replace the response nor
            // release the waiter.
            if (event.getData() instanceof PayloadData ||
                    event.getData() instanceof ProbeStatusResponse ||
                    event.getData() instanceof DirectoryUploadRequest) {
                return; // do not release latch
            }
            response = event.getData();

            releaseLatch();
        }
    }

    /**
     * Notify any listeners that the connection failed
     */
    protected final void notifyFailed(CommEventType type) {
        // The agent is closed only if it is still connected, so a failure during connect does not
        // try to close again.
        if (agent.isConnectionEstablished()) {
            try {
                agent.disconnect(false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        connectFailed = true;
        if (listener != null) {
            listener.connectionStateChanged(type);
        }
        // The latch is released last, after the flag and the listener, so the waiter sees
        // connectFailed already set.
        releaseLatch();
    }

    public Descriptor getDescriptor(int threadId) { 
        return new ThreadDescriptor(this, threadId);
    }

    /**
     * Looks up the descriptor of the data with the given id.
     *
     * @param id the id of the data
     * @return the descriptor for the given id, or <code>null</code> if none is found
     */
    public Descriptor getDescriptorById(long id) {
        MethodInfo methodInfo = findMethodInfo(id);
        if (methodInfo != null) {
            ClassData owner = methodInfo.getOwner();
            if (owner != null) {
                // Payload owners map to a PayloadDescriptor. Cumulation owners resolve to the real
                // class when one is known. All other owners return the method itself.
                if (owner.getKind() == ComponentType.PAYLOAD_CLASS) {
                    return new PayloadDescriptor(methodInfo);
                }
                if (owner.getKind() == ComponentType.CUMULATION_CLASS) {
                    ClassData realClassData = findClassData(methodInfo);
                    if (realClassData == null) {
                        return new CumulationDescriptor(methodInfo);
                    } else {
                        return realClassData;
                    }
                } else {
                    return methodInfo;
                }
            }
        }
        return null;
    }

    private ClassData findClassData(MethodInfo theMethodInfo) {
        ClassData classData = (ClassData) agent.getClassList().getClassesById().get(theMethodInfo.getId());
        if (classData == null) {
            // Falls back to the class named by the method when no class has the id.
            classData = (ClassData) agent.getClassList().getClassesByName().get(theMethodInfo.getMethodName());
        }
        return classData;
    }

    private MethodInfo findMethodInfo(Long id) {
        return (MethodInfo) agent.getProbeData().getObjectsById().get(id);
    }

    public Descriptor getDescriptorByType(HeapValueType typeCode, Long classId) {
        if (typeCode == HeapValueType.INSTANCE_OF_CLASS) {
            // Class instances are looked up by id on every call, while the other types below are
            // cached.
            return (Descriptor) agent.getClassList().getClassTable().get(classId.longValue());
        } else {
            Descriptor result = (Descriptor) descriptorCache.get(typeCode);
            if (result == null) {
                if (typeCode == HeapValueType.CONCRETE_CLASS) {
                    result = new ConcreteClassDescriptor(this);
                } else {
                    result = new ArrayTypeDescriptor(this, typeCode);
                }
                descriptorCache.put(typeCode, result);
            }
            return result;
        }
    }

    public ClassTreeModel getCoreConnection() {
        return agent.getClassList();
    }

    public ObjectRegistry getAgentConnection() {
        return agent.getProbeData();
    }

    private ClassFilterMode toFilterMode(boolean calledClasses) {
        return (calledClasses?
                ClassFilterMode.ADD_FILTERED_CLASSES_TO_CALLING_CLASS :
                    ClassFilterMode.FILTERED_CLASSES_SEPARATELY);
    }

}
