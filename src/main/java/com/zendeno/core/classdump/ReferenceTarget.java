package com.zendeno.core.classdump;

/**
 * The target of a reference request: a heap object by index.
 */
public class ReferenceTarget {
    private final long objectId;

    /**
     * The id is a primitive long, so it can never be null.
     */
    public ReferenceTarget(long objectId) {
        this.objectId = objectId;
    }
}
