package com.zendeno.core.classdump;

/**
 * Orders of the objects of an object set; persisted by name.
 */
public enum SortOrder {
    /**
     * Renaming a constant changes its name(), and with it any value stored by name.
     */
    UNSORTED,
    SHALLOW_SIZE,
    RETAINED_SIZE,
    ALLOCATION_TIME
}
