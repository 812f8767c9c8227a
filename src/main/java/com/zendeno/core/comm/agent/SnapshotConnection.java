/*
 * Serves AgentConnection queries from a snapshot file rather than a running agent. The constructor
 * has the connection factory open the file and then waits in connect. handleEvent releases the
 * shared latch on the events a snapshot produces and hands every other event to the base class.
 */
package com.zendeno.core.comm.agent;

import com.zendeno.core.comm.ConnectionFactory;
import com.zendeno.core.comm.ConnectionSettings;
import com.zendeno.core.comm.data.ProfilingData;
import com.zendeno.core.comm.data.SnapshotData;
import com.zendeno.core.comm.event.AgentComEvent;
import com.zendeno.core.comm.event.CommEventType;
import com.zendeno.core.config.SessionOptions;

import java.io.File;
import java.io.IOException;

/**
 * Connection that reads its data from a snapshot file.
 */
public class SnapshotConnection extends AgentConnection {

    public SnapshotConnection(File filename, File configFile) throws IOException {

        SessionOptions opts = new SessionOptions(null, null);
        if (configFile == null) {
            configFile = new File(System.getProperty("user.home"), ".zendeno7/config.xml");
        }		

        agent = ConnectionFactory.createSnapshot(this, ConnectionSettings.NONE, filename, 11, opts, configFile);
        // A null agent means the factory did not accept the file's format.
        if (agent == null) {
            throw new IOException("The file \"" + filename + "\" does not have a valid snapshot file format.");
        }
        connect();
    }

    @Override
    public void handleEvent(AgentComEvent myEvent) {
        boolean handled = false;
        // Connection established does not release the latch, so connect keeps waiting until the
        // SnapshotData event arrives.
        if (myEvent.getType() == CommEventType.CONNECTION_ESTABLISHED) {
            handled = true;
        } else if (myEvent.getType() == CommEventType.DATA_AVAILABLE) {
            ProfilingData data = myEvent.getData();
            if (data instanceof SnapshotData) {
                // connect reads this flag once its wait returns.
                connectFailed = ((SnapshotData) data).isFinished();
                handled = true;
                releaseLatch();
            }
        } else if (myEvent.getType() == CommEventType.COMMAND_PROCESSED && myEvent.getData().getCommandType() == pendingCommand) {
            // The snapshot holds no reply to the query: the call returns null.
            handled = true;
            releaseLatch();
        }
        if (!handled) {
            super.handleEvent(myEvent);
        }
    }

    /**
     * Recording switches send nothing to the agent.
     */
    @Override
    public void recordCpuData(boolean theRecordCpu) {
        // can ignore for snapshot
    }

    @Override
    public void recordAllocations(boolean theRecordAlloc) {
        // can ignore for snapshot
    }
}
