/*
 * Event that wraps one ProfilingData. getEventId forwards to that data and returns -1 when it is
 * null.
 */
package com.zendeno.core.comm.event;

import com.zendeno.core.comm.data.ProfilingData;

import java.util.EventObject;

public class AgentDataEvent extends EventObject {
    private ProfilingData data;

    public AgentDataEvent(Object source, ProfilingData data) {
        super(source);
        this.data = data;
    }

    public ProfilingData getData() {
        return data;
    }

    public int getEventId() {
        return data == null ? -1 : data.getEventId();
    }
}
