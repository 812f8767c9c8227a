package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.comm.internal.AgentConnection;
import com.zendeno.core.model.ProfileNode;

import java.io.IOException;

/**
 * A node of a hotspot tree (CPU or allocation hotspots and their backtraces).
 */
public class Frame extends ProfileNode implements ProfilingHotspot {
    public Frame() {
    }

    public void readFrom(CustomDataInput in, AgentConnection connection) throws IOException {
        readFromStream(in, connection);
    }

    public NodeStats getItem() {
        return getValues();
    }
}
