package com.zendeno.core.util.collections.sets;

import com.zendeno.core.collection.Releasable;
import com.zendeno.core.collection.factory.IdCollectionIO;
import com.zendeno.core.util.collections.IdCollection;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A set of long ids.
 */
public interface IdSet extends IdCollection, Releasable {

    /**
     * Both shown sets answer false for an absent id, including ids a BitIdSet cannot hold.
     */
    boolean contains(long id);

    boolean remove(long id);

    /**
     * Writes the ids in the form IdSetFactory.read reads.
     */
    default void write(DataOutput out) throws IOException {
        IdCollectionIO.write(this, 8, out);
    }
}
