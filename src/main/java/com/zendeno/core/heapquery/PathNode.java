package com.zendeno.core.heapquery;

/**
 * A search node with a parent link. depth counts the hops from the root, which has depth 0.
 */
class PathNode implements Comparable {

    int index;
    PathNode parent;
    private int depth;

    PathNode(int i, PathNode parentNode)
    {
        index = i;
        parent = parentNode;
        if(parentNode != null)
            depth = parentNode.depth + 1;
    }

    public int compareDepth(PathNode other)
    {
        // Shallower nodes compare as smaller, e.g. depth 1 against depth 3 gives -2, so they leave
        // a PriorityQueue first and the first path found is a shortest one.
        return depth - other.depth;
    }

    public int compareTo(Object obj)
    {
        return compareDepth((PathNode)obj);
    }
}
