package com.zendeno.core.classdump;

/**
 * A call tree whose node values carry payloads.
 */
public class LargeCallTree extends TreeNode {
    public LargeCallTree() {
    }

    @Override
    protected TreeNode createNode() {
        // Children are LargeCallTree too, so every node carries payload values.
        return new LargeCallTree();
    }

    @Override
    protected NodeStats createValues() {
        return new PayloadNode(this);
    }
}
