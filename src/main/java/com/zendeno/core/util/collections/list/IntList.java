package com.zendeno.core.util.collections.list;

import com.zendeno.core.util.collection.ints.IntCollection;

/**
 * An ordered list of int values.
 */
public interface IntList extends IntCollection {

    void add(int value);

    /**
     * An int index, so at most Integer.MAX_VALUE positions are addressable.
     */
    int removeAt(int index);

    boolean isEmpty();
}
