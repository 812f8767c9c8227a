package com.zendeno.core.util;

/**
 * Visits the nodes of a tree: preVisit on entering a node (false skips its children and its
 * postVisit), postVisit on leaving it; isDone stops the walk.
 */
public abstract class TreeVisitor {

    /**
     * By default the walk never stops and every node's children are visited.
     */
    public boolean isDone() {
        return false;
    }

    public boolean preVisit(Object node) {
        return true;
    }

    public void postVisit(Object node) {
    }
}
