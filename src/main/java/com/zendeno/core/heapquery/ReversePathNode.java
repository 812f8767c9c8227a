/*
 * A PathNode whose step to its parent runs against the direction of the reference.
 */
package com.zendeno.core.heapquery;

class ReversePathNode extends PathNode {

    ReversePathNode(int i, PathNode parentNode)
    {
        super(i, parentNode);
    }
}
