package com.zendeno.core.util.collections;

/**
 * A collection of long ids; the base of id sets and id lists.
 */
public interface IdCollection {

    /**
     * Adds an id and tells whether it was added (a set rejects an id it already holds).
     */
    boolean add(long id);

    int size();

    boolean isEmpty();

    /**
     * The iteration order is up to the implementation.
     */
    LongIterator iterator();
}
