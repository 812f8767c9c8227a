package com.zendeno.core.util.collections.map;

/**
 * A map from long ids to long values; get returns -1 for an absent id.
 */
public interface ObjectIdMap {

    /**
     * Storing -1 makes the id look absent to get.
     */
    void put(long id, long value);

    long get(long id);
}
