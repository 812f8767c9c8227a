/*
 * Declares what a connection to the profiling agent offers: starting its worker thread, sending
 * commands with or without a CommListener, disconnecting, and reading the class list, probe data,
 * probe names, descriptors, time offset and session threads it holds.
 */
package com.zendeno.core.comm;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.core.comm.data.ClassTreeModel;
import com.zendeno.core.comm.data.ObjectRegistry;
import com.zendeno.core.comm.event.CommListener;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The handle through which a connection talks to the thread that speaks the agent's protocol.
 */
public interface CommandListener
{
    /**
     * Prints the traffic of the agent protocol.
     */
    boolean DEBUG = Boolean.getBoolean("zendeno.debugComm");

    void startThread();

    void disconnect(boolean softExit) throws IOException;

    boolean isConnectionEstablished();

    int getProtocolVersion();

    int sendCommand(CommandType commandType, CustomSerializable parameters);

    int sendCommand(CommandType commandType, CustomSerializable parameters, CommListener listener);

    int sendUniqueCommand(CommandType commandType, CustomSerializable parameters, CommListener listener);

    ClassTreeModel getClassList();

    ObjectRegistry getProbeData();

    long getTimeOffset();

    /**
     * These return raw Maps and Lists, so the compiler checks neither key nor element types;
     * callers cast what they read.
     */
    Map getProbeNames();

    Map getProbeDescriptions();

    Descriptor getDescriptor(int id);

    Descriptor getThreadDescription(int threadId);

    List getSessionThreads();

    void setAdditionalTelemetry(List telemetryInfos);
}
