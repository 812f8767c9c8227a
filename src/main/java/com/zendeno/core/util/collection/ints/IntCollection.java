package com.zendeno.core.util.collection.ints;

import com.zendeno.core.util.collection.IntIterator;

/**
 * A collection of primitive int values.
 */
public interface IntCollection {

    int size();

    /**
     * The iteration order is up to the implementation.
     */
    IntIterator iterator();
}
