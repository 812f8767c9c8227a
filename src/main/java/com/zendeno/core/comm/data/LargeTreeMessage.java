/*
 * Tree message that builds its tree as a LargeCallTree. After reading, it hands a count read from
 * the stream to a visitor that normalizes the times of payload nodes.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.comm.internal.AgentConnection;

import java.io.IOException;

/**
 * Reads a large call tree and normalizes the times of its payload nodes.
 */
public class LargeTreeMessage extends TreeMessage {

    public LargeTreeMessage(AgentConnection context) {
        super(context);
    }

    @Override
    protected boolean isLargeTree() {
        return true;
    }

    @Override
    public void readCustom(CustomDataInput in, int version) throws IOException {
        super.readCustom(in, version);
        // The int is always read to keep the stream aligned. Normalization is skipped when
        // AgentConnection.omitSanitize is set or when no tree was sent.
        int maxNodes = in.readInt();
        if (!AgentConnection.omitSanitize && getTree() != null) {
            getTree().visit(new LargeTreeVisitor(this, maxNodes));
        }
    }
}
