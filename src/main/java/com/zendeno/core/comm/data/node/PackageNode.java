package com.zendeno.core.comm.data.node;

import com.zendeno.core.comm.message.node.BaseTreeNode;

/**
 * A package in the class tree; the root has no name.
 */
public class PackageNode extends BaseTreeNode {

    public PackageNode() {
        this(null);
    }

    public PackageNode(String name) {
        super(name);
    }

    public String getName() {
        return (String) getUserObject();
    }

    @Override
    public String getLabel() {
        // The unnamed root shows an empty label instead of null.
        return getName() == null ? "" : getName();
    }
}
