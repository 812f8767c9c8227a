package com.zendeno.core.classdump;

import com.zendeno.core.model.RecordingTree;
import com.zendeno.core.util.TreeVisitor;

/**
 * A frame of an invocation tree recording; its node values carry payloads.
 */
public class TracedFrame extends Frame implements RecordingTree {
    public TracedFrame() {
    }

    @Override
    protected TreeNode createNode() {
        // Children are created as TracedFrame too, so the whole tree carries payload values.
        return new TracedFrame();
    }

    @Override
    protected NodeStats createValues() {
        return new PayloadNode(this);
    }

    public void accept(TreeVisitor visitor) {
        // Only forwards to visit, so traversal follows visit.
        visit(visitor);
    }
}
