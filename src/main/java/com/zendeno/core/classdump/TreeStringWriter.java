/*
 * Renders a tree as text while a TreeVisitor walk calls preVisit and postVisit in matched pairs,
 * appending into the caller's buffer.
 */
package com.zendeno.core.classdump;

import com.zendeno.core.util.TreeVisitor;

/**
 * Prints a tree, one line per node values, indented by depth.
 */
class TreeStringWriter extends TreeVisitor {
    private final StringBuffer buffer;
    private int depth;

    TreeStringWriter(TreeNode root, StringBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public boolean preVisit(Object node) {
        // Two spaces per level: the root starts at depth 0 with no indent, and its children get
        // two spaces.
        for (int i = 0; i < depth; i++) {
            buffer.append("  ");
        }
        buffer.append(node).append('\n');
        depth++;
        return true;
    }

    @Override
    public void postVisit(Object node) {
        depth--;
    }
}
