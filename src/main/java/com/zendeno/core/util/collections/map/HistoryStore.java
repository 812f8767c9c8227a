package com.zendeno.core.util.collections.map;

import java.util.Collection;

/**
 * A map from int keys to objects.
 */
public interface HistoryStore {

    Object get(int key);

    void put(int key, Object value);

    Collection values();

    /**
     * The iterator of HistoryStoreImpl starts before the first entry, so call advance first.
     */
    IntMapIterator iterator();
}
