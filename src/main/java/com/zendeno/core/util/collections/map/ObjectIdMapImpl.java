/*
 * Maps long ids to long values in a HashMap, boxing both.
 */
package com.zendeno.core.util.collections.map;

import java.util.HashMap;
import java.util.Map;

/**
 * An ObjectIdMap in a hash map.
 */
public class ObjectIdMapImpl implements ObjectIdMap {

    private final Map<Long, Long> map = new HashMap<>();

    public void put(long id, long value) {
        map.put(id, value);
    }

    public long get(long id) {
        Long value = map.get(id);
        // An absent id reads as -1, so a stored -1 cannot be told apart from no entry.
        return value != null ? value : -1L;
    }
}
