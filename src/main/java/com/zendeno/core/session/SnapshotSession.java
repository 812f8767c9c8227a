package com.zendeno.core.session;

import com.zendeno.agent.util.CommInputStream;
import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.data.ProfilingData;
import com.zendeno.core.comm.data.ProfilingDataResult;
import com.zendeno.core.comm.data.SnapshotData;
import com.zendeno.core.comm.data.UnsupportedMessage;
import com.zendeno.core.comm.internal.AgentConnection;
import com.zendeno.core.snapshot.SnapshotReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Answers every command of a connection opened on a snapshot file, since there is no agent. GET_STATE
 * gives a {@link SnapshotData} that tells the snapshot is ready; a command the snapshot saved a reply
 * for, with the same parameters, gives that reply, read anew through the same reply class as from the
 * agent; any other command is unsupported.
 */
public class SnapshotSession extends SessionBase
{
    private final AgentConnection connection;
    private final SnapshotReader snapshot;

    public SnapshotSession(AgentConnection connection, SnapshotReader snapshot)
    {
        this.connection = connection;
        this.snapshot = snapshot;
    }

    @Override
    public boolean handlesCommand(CommandType commandType, CustomSerializable parameters)
    {
        // Every command is answered here, since there is no agent to send it to.
        return true;
    }

    @Override
    public ProfilingDataResult executeCommand(CommandType commandType, CustomSerializable parameters)
            throws IOException
    {
        if (commandType == CommandType.GET_STATE) {
            return new ProfilingDataResult(new SnapshotData(false));
        }
        // the parameters as the connection sends them to the agent
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // With no parameters the request stays empty, so it matches a saved request of length 0.
        if (parameters != null) {
            CommOutputStream output = new CommOutputStream(request);
            // Id size and protocol version must match the snapshot. Otherwise the bytes differ
            // from the saved request, and no reply is found.
            output.setIdSize(snapshot.getIdSize());
            parameters.writeCustom(output, snapshot.getProtocolVersion());
            output.flush();
        }
        CommInputStream reply = snapshot.getReply(commandType, request.toByteArray());
        if (reply == null) {
            return new ProfilingDataResult(new UnsupportedMessage());
        }
        ProfilingData data = connection.createResponse(commandType, reply);
        // Reads the reply with the snapshot's protocol version, the one it was written with.
        data.readCustom(reply, snapshot.getProtocolVersion());
        return new ProfilingDataResult(data);
    }
}
