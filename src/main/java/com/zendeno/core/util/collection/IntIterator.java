package com.zendeno.core.util.collection;

/**
 * Iterates over primitive int values.
 */
public interface IntIterator {

    boolean hasNext();

    /**
     * Call this only after hasNext has returned true.
     */
    int next();
}
