package com.zendeno.core.session;

import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.data.ProfilingData;
import com.zendeno.core.comm.data.ProfilingDataResult;

import java.io.IOException;

/**
 * Answers commands on the side of the connection, instead of the agent. The connection asks
 * <code>handlesCommand</code> before it sends a command over the wire, and hands every response
 * to <code>processData</code>.
 */
public abstract class SessionBase
{
    /**
     * Returning true keeps the command away from the agent, and executeCommand answers it instead.
     */
    public abstract boolean handlesCommand(CommandType commandType, CustomSerializable parameters);

    /**
     * Runs on the connection thread.
     */
    public abstract ProfilingDataResult executeCommand(CommandType commandType, CustomSerializable parameters)
            throws IOException;

    public void processData(ProfilingData data) throws IOException
    {
    }

    public void dispose() throws IOException
    {
    }

    /**
     * @return the information saved with a snapshot of this session, or <code>null</code>
     */
    public Object getSnapshotInfo()
    {
        return null;
    }

    /**
     * By default there is neither capability; subclasses override these.
     */
    public boolean hasHotspotCapability()
    {
        return false;
    }

    public boolean hasExtendedCapability()
    {
        return false;
    }

    public int getEventLimit()
    {
        // No event limit by default.
        return Integer.MAX_VALUE;
    }
}
