package com.zendeno.core.model;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.Frame;
import com.zendeno.core.classdump.TreeNode;
import com.zendeno.core.comm.internal.AgentConnection;

import java.io.IOException;
import java.util.Iterator;

/**
 * Root of a hotspot tree; its children are Frames.
 */
public class ProfileNode extends TreeNode {
    public ProfileNode() {
    }

    /**
     * The connection may be null.
     */
    public void read(CustomDataInput in, AgentConnection connection) throws IOException {
        // The connection is passed on as given, so it may be null here.
        readFromStream(in, connection);
    }

    /**
     * Raw Iterator over the child nodes.
     */
    public Iterator childIterator() {
        return getChildIterator();
    }

    @Override
    protected TreeNode createNode() {
        return new Frame();
    }
}
