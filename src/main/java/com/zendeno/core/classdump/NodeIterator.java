package com.zendeno.core.classdump;

/**
 * Iterates the children of a tree node (the Tree view).
 */
class NodeIterator extends ChildIterator {
    NodeIterator(TreeNode node) {
        // All iteration behaviour comes from ChildIterator over the node's children.
        super(node);
    }
}
