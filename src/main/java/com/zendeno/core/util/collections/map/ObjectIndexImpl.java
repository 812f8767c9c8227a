/*
 * Maps long ids to objects in a HashMap; its iterator's next moves to an entry and key and value
 * read it, so next must come before the first read.
 */
package com.zendeno.core.util.collections.map;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An ObjectIndex in a hash map.
 */
public class ObjectIndexImpl implements ObjectIndex {

    private final Map<Long, Object> map;

    public ObjectIndexImpl() {
        map = new HashMap<>();
    }

    public ObjectIndexImpl(int capacity) {
        // Sizes the map so capacity entries fit under HashMap's 0.75 load factor without a resize:
        // 300 asks for 401, which HashMap rounds up to 512 buckets holding 384 entries. A negative
        // capacity counts as 0 and asks for 1.
        map = new HashMap<>(Math.max(capacity, 0) * 4 / 3 + 1);
    }

    public Object get(long id) {
        return map.get(id);
    }

    public Object put(long id, Object value) {
        // Returns the value the id held before, or null if it had none.
        return map.put(id, value);
    }

    public boolean containsKey(long id) {
        return map.containsKey(id);
    }

    public int size() {
        return map.size();
    }

    public Collection values() {
        return map.values();
    }

    public ObjectIndexIterator iterator() {
        final Iterator<Map.Entry<Long, Object>> entries = map.entrySet().iterator();
        return new ObjectIndexIterator() {
            private Map.Entry<Long, Object> current;

            public boolean hasNext() {
                return entries.hasNext();
            }

            public void next() {
                // Throws NoSuchElementException once the entries run out.
                current = entries.next();
            }

            public long key() {
                return current.getKey();
            }

            public Object value() {
                return current.getValue();
            }
        };
    }
}
