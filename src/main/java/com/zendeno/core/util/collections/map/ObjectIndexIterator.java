package com.zendeno.core.util.collections.map;

/**
 * Iterates over the entries of an ObjectIndex: next() moves to the next entry, key() and value()
 * read it.
 */
public interface ObjectIndexIterator {

    boolean hasNext();

    /**
     * Returns nothing, so read the entry through key() and value() afterwards.
     */
    void next();

    long key();

    Object value();
}
