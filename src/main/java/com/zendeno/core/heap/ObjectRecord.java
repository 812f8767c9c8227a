package com.zendeno.core.heap;

import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ObjectType;

/**
 * Header fields of one snapshot object, used for set statistics and sorting.
 */
public interface ObjectRecord {
    ObjectType getType();

    ClassInfo getClassInfo();

    long getAllocationSpotId();

    int getAllocationTime();

    int getShallowSize();

    long getIndex();
}
