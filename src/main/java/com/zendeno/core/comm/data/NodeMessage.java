/*
 * Wraps one ClassDump node, passed to the constructor and returned as is by getNode. The message
 * is neither streamed nor replayable.
 */
package com.zendeno.core.comm.data;

import com.zendeno.core.classdump.ClassDump;

public class NodeMessage extends ProfilingData {
    private ClassDump node;

    public NodeMessage(ClassDump node) {
        this.node = node;
    }

    public ClassDump getNode() {
        return node;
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
