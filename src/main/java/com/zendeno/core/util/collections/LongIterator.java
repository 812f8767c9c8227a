package com.zendeno.core.util.collections;

/**
 * Iterates over primitive long values.
 */
public interface LongIterator {

    boolean hasNext();

    /**
     * Call this only after hasNext has returned true.
     */
    long next();
}
