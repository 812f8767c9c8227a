package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.api.platform.structures.Tree;

import java.io.IOException;

/**
 * The backtrace of a payload hotspot. Layout: int hotspot id, then the call tree of the hotspot's
 * callers (TreeNode stream layout).
 */
public class HotspotInfo implements CustomSerializable {
    private Integer hotspotId;
    private TreeNode tree;

    public HotspotInfo() {
    }

    public Integer getHotspotId() {
        return hotspotId;
    }

    public Tree getTree() {
        return tree;
    }

    public void readCustom(CustomDataInput in, int version) throws IOException {
        // The hotspot id comes first, then the caller tree; a fresh root replaces any earlier
        // tree.
        hotspotId = in.readInt();
        tree = new TreeNode();
        tree.readFromStream(in, null);
    }

    public void writeCustom(CustomDataOutput out, int version) throws IOException {
        // Instances are only read; writing throws.
        throw new UnsupportedOperationException();
    }
}
