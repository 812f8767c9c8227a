/*
 * Walks node.childNodes from index 0 and stops at node.childCount, which is read on every call, so
 * later slots are never returned.
 */
package com.zendeno.core.classdump;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the valid children of a tree node.
 */
class ChildIterator implements Iterator {
    private final TreeNode node;
    private int index;

    ChildIterator(TreeNode node) {
        this.node = node;
    }

    public boolean hasNext() {
        return index < node.childCount;
    }

    public Object next() {
        // Past the last child it throws instead of reading beyond childCount.
        if (index >= node.childCount) {
            throw new NoSuchElementException();
        }
        return node.childNodes[index++];
    }
}
