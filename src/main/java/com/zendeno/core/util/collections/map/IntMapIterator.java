package com.zendeno.core.util.collections.map;

/**
 * Iterates over the entries of a HistoryStore: advance() moves to the next entry, key() and
 * value() read it.
 */
public interface IntMapIterator {

    boolean hasNext();

    /**
     * Must run once before the first call to key() or value().
     */
    void advance();

    int key();

    Object value();
}
