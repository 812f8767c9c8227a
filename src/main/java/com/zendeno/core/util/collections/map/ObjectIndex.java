package com.zendeno.core.util.collections.map;

import java.util.Collection;

/**
 * A map from long ids to objects, such as a class table.
 */
public interface ObjectIndex {

    Object get(long id);

    Object put(long id, Object value);

    /**
     * Tells an absent id apart from one mapped to null, which get cannot do.
     */
    boolean containsKey(long id);

    int size();

    Collection values();

    ObjectIndexIterator iterator();
}
