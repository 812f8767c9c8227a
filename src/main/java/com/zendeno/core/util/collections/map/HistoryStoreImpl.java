/*
 * Maps int keys to objects in a HashMap, with an iterator whose advance must be called before each
 * read of key and value; both then return the entry that advance last moved to.
 */
package com.zendeno.core.util.collections.map;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A HistoryStore in a hash map.
 */
public class HistoryStoreImpl implements HistoryStore {

    private final Map<Integer, Object> map = new HashMap<>();

    public Object get(int key) {
        // Boxes the key; an absent key gives null, the same as a key stored with a null value.
        return map.get(key);
    }

    public void put(int key, Object value) {
        map.put(key, value);
    }

    public Collection values() {
        // Returns the map's live view, so later puts show up in it.
        return map.values();
    }

    public IntMapIterator iterator() {
        final Iterator<Map.Entry<Integer, Object>> entries = map.entrySet().iterator();
        return new IntMapIterator() {
            private Map.Entry<Integer, Object> current;

            public boolean hasNext() {
                return entries.hasNext();
            }

            public void advance() {
                // Throws NoSuchElementException once the entries run out, so check hasNext first.
                current = entries.next();
            }

            public int key() {
                return current.getKey();
            }

            public Object value() {
                return current.getValue();
            }
        };
    }
}
