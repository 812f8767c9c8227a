/*
 * Tree visitor whose preVisit calls normalizeTimes on each PayloadNode, passing the count held in
 * depth; all other items are left as they are.
 */
package com.zendeno.core.comm.data;

import com.zendeno.core.classdump.DumpItem;
import com.zendeno.core.classdump.PayloadNode;
import com.zendeno.core.util.TreeVisitor;

class LargeTreeVisitor extends TreeVisitor {
    final int depth;
    final LargeTreeMessage owner;

    LargeTreeVisitor(LargeTreeMessage owner, int depth) {
        this.owner = owner;
        this.depth = depth;
    }

    public boolean visit(DumpItem item) {
        if (item instanceof PayloadNode) {
            ((PayloadNode) item).normalizeTimes(depth);
        }
        return true;
    }

    @Override
    public boolean preVisit(Object o) {
        // Every visited object must be a DumpItem; anything else throws ClassCastException.
        return visit((DumpItem) o);
    }
}
