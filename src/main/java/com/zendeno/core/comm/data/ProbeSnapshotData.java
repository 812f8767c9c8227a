package com.zendeno.core.comm.data;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.StackTreeNode;
import com.zendeno.core.comm.internal.AgentConnection;
import com.zendeno.core.util.collections.map.HistoryStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Probe events recorded since the last request (reply to GET_PROBE_EVENT_DATA).
 * <p>
 * Layout after the common header:
 * <ol>
 * <li>the new part of the event stacks, merged into the connection's stack buffer
 * ({@link StackTreeNode#readFrom}): {@code {boolean true, id methodId, short line, <subtree>}* boolean false,
 * int n, n x int locationId}, recursively for every node; a location id names the stack that ends at that node;</li>
 * <li>the events: {@code {boolean true, int descriptorId, int locationId, id threadId, long startTime,
 * long duration}* boolean false}; descriptor ids are the connection's probe descriptor ids, times are ticks;</li>
 * <li>the names of the events' probes: {@code {boolean true, int descriptorId, UTF text}* boolean false}.</li>
 * </ol>
 */
public class ProbeSnapshotData extends ProfilingData
{
    private final AgentConnection connection;
    private final StackTreeNode stackBuffer;
    private final HistoryStore locations;
    private final List events = new ArrayList();

    public ProbeSnapshotData(AgentConnection connection, StackTreeNode stackBuffer, HistoryStore locations)
    {
        this.connection = connection;
        this.stackBuffer = stackBuffer;
        this.locations = locations;
    }

    public List getEvents()
    {
        return events;
    }

    @Override
    public void readCustom(CustomDataInput in, int version) throws IOException
    {
        super.readCustom(in, version);
        // The stack part comes first: it adds the location ids that the events below look up in
        // locations.
        stackBuffer.readFrom(in, locations);
        while (in.readBoolean()) {
            // The descriptor id is read before the location id, as on the wire.
            Descriptor descriptor = connection.getDescriptor(in.readInt());
            StackTreeNode stack = (StackTreeNode)locations.get(in.readInt());
            // Java evaluates arguments left to right, so thread id, start time and duration are
            // read in wire order.
            events.add(new ProbeEvent(descriptor, stack, in.readId(), in.readLong(), in.readLong()));
        }
        // The names follow all events. Each one is set on the descriptor the connection returns
        // for its id.
        while (in.readBoolean()) {
            int descriptorId = in.readInt();
            connection.getDescriptor(descriptorId).setText(in.readUTF());
        }
    }

    /**
     * One probe event: the probe, the stack it happened at, the thread and its time span.
     */
    public static class ProbeEvent
    {
        private final Descriptor descriptor;
        private final StackTreeNode stack;
        private final long threadId;
        private final long startTime;
        private final long duration;

        ProbeEvent(Descriptor descriptor, StackTreeNode stack, long threadId, long startTime, long duration)
        {
            this.descriptor = descriptor;
            this.stack = stack;
            this.threadId = threadId;
            this.startTime = startTime;
            this.duration = duration;
        }

        public Descriptor getDescriptor()
        {
            return descriptor;
        }

        public StackTreeNode getStack()
        {
            return stack;
        }

        public long getThreadId()
        {
            return threadId;
        }

        public long getStartTime()
        {
            return startTime;
        }

        public long getDuration()
        {
            return duration;
        }
    }
}
