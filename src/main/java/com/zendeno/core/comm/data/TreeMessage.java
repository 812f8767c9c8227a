/*
 * Reads an optional call tree after the base fields. A marker byte of 1 means a tree follows, and
 * isLargeTree chooses whether it is built as a LargeCallTree or a plain TreeNode. The
 * AgentConnection given to the constructor is passed on to the tree's own reader.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.LargeCallTree;
import com.zendeno.core.classdump.TreeNode;
import com.zendeno.core.comm.internal.AgentConnection;

import java.io.IOException;

/**
 * Reads an optional call tree.
 */
public class TreeMessage extends ProfilingData {
    private TreeNode tree;

    private AgentConnection context;

    public TreeMessage(AgentConnection context) {
        this.context = context;
    }

    public TreeNode getTree() {
        return tree;
    }

    @Override
    public void readCustom(CustomDataInput in, int version) throws IOException {
        super.readCustom(in, version);
        // Any other marker value leaves tree null, so getTree can return null.
        if (in.readByte() == 1) {
            if (isLargeTree()) {
                tree = new LargeCallTree();
            }
            else {
                tree = new TreeNode();
            }
            tree.readFromStream(in, context);
        }
    }

    /**
     * Whether a LargeCallTree is created.
     */
    protected boolean isLargeTree() {
        return false;
    }

    @Override
    public boolean isStreamed() {
        return false;
    }

    @Override
    public boolean isReplayable() {
        return false;
    }
}
