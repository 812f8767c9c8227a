/*
 * Read-only view of an object's header; allocation spot and time default to 0 for implementations
 * that do not record them.
 */
package com.zendeno.core.heap;

import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.classdump.HeapValueType;

public interface ObjectRecord {
    HeapValueType getType();

    ClassData getClassInfo();

    default long getAllocationSpotId() {
        return 0;
    }

    default int getAllocationTime() {
        return 0;
    }

    int getShallowSize();

    long getIndex();

    Long getClassId();
}
