package com.zendeno.core.model;

import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.util.TreeVisitor;

/**
 * A recorded call tree that visitors can walk.
 */
public interface RecordingTree extends Tree {
    /**
     * Walks the nodes with the visitor; TreeVisitor gives the skip and stop rules.
     */
    void accept(TreeVisitor visitor);
}
