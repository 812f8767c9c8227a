/*
 * Base for Swing tree nodes. It wraps a user object, requires a label from each subclass, and
 * reports INSTANCE_OF_CLASS as the default heap value type unless a subclass overrides it.
 */
package com.zendeno.core.comm.message.node;

import com.zendeno.core.classdump.HeapValueType;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class BaseTreeNode extends DefaultMutableTreeNode {
    public BaseTreeNode(Object obj) {
        super(obj);
    }

    public abstract String getLabel();

    public HeapValueType getDefaultModel() {
        return HeapValueType.INSTANCE_OF_CLASS;
    }
}
