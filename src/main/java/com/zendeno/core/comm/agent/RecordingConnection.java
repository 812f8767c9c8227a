/*
 * Connects to a local agent while it is being built and then turns thread recording off.
 */
package com.zendeno.core.comm.agent;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.ConnectionFactory;
import com.zendeno.core.comm.request.FlaggedRequest;

import java.io.IOException;

public class RecordingConnection extends AgentConnection {

    public RecordingConnection() throws IOException {
        agent = ConnectionFactory.createLocal(this);

        // A failed connection throws IOException here, so the command below is never sent.
        connect();

        agent.sendCommand(CommandType.SET_RECORD_THREAD, new FlaggedRequest(false));		
    }
}
