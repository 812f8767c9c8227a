package com.zendeno.core.util.collections.list;

import com.zendeno.core.util.collections.IdCollection;

/**
 * An ordered list of long ids.
 */
public interface LongList extends IdCollection {

    long get(int index);

    void set(int index, long id);

    /**
     * Takes any IdCollection, so the ids of an IdSet can be appended too.
     */
    void addAll(IdCollection ids);

    long removeAt(int index);
}
