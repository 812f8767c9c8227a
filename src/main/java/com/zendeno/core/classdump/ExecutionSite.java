package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;

import java.io.IOException;

/**
 * Where a thread was executing: the thread id and the call chain leading there. Layout: long
 * thread id, then a call tree (TreeNode stream layout).
 */
public class ExecutionSite {
    private long threadId;
    private TreeNode callTree;

    public ExecutionSite() {
    }

    public void readFrom(CustomDataInput in) throws IOException {
        // The thread id comes first and the call tree follows it directly, so the read order must
        // stay.
        threadId = in.readLong();
        // A fresh root on each read, read with a null connection, replaces any earlier tree.
        callTree = new TreeNode();
        callTree.readFromStream(in, null);
    }

    public long getThreadId() {
        return threadId;
    }

    public TreeNode getCallTree() {
        return callTree;
    }
}
