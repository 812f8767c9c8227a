package com.zendeno.core.util.factory;

import com.zendeno.core.collection.factory.IdCollectionIO;
import com.zendeno.core.collection.factory.PagingSettings;
import com.zendeno.core.store.idset.IdSetType;
import com.zendeno.core.util.collections.IdCollection;
import com.zendeno.core.util.collections.LongIterator;
import com.zendeno.core.util.collections.list.DefaultLongQueue;
import com.zendeno.core.util.collections.list.LongList;
import com.zendeno.core.util.collections.map.ObjectIndex;
import com.zendeno.core.util.collections.map.ObjectIndexImpl;
import com.zendeno.core.util.collections.sets.BitIdSet;
import com.zendeno.core.util.collections.sets.HashIdSet;
import com.zendeno.core.util.collections.sets.IdSet;

import java.io.DataInput;
import java.io.IOException;

/**
 * Creates the id collections. The int idSize arguments give the id width in bytes.
 */
public final class IdSetFactory {

    private IdSetFactory() {
    }

    /**
     * Always a hash set; idSize is not consulted.
     */
    public static IdSet create(int idSize) {
        return new HashIdSet();
    }

    /**
     * A bit set when the ids reach beyond the sample limit, otherwise a hash set.
     */
    public static IdSet create(int idSize, int sampleLimit, int maxIndex) {
        // A BitIdSet takes only ids from 0 to Integer.MAX_VALUE, and its memory follows the
        // largest id added.
        return maxIndex > sampleLimit ? new BitIdSet() : new HashIdSet();
    }

    public static IdSet create(IdSetType type) {
        // Any type other than BITS, including null, gives a hash set.
        return type == IdSetType.BITS ? new BitIdSet() : new HashIdSet();
    }

    /**
     * Reads a set written by IdSet.write.
     */
    public static IdSet read(IdSetType type, DataInput in) throws IOException {
        IdSet set = create(type);
        IdCollectionIO.read(set, in);
        return set;
    }

    public static IdSet createFrom(int idSize, IdCollection ids) {
        // Duplicate ids in the input collapse into one entry.
        IdSet set = create(idSize);
        for (LongIterator it = ids.iterator(); it.hasNext();) {
            set.add(it.next());
        }
        return set;
    }

    public static DefaultLongQueue createMemoryList(int idSize) {
        return new DefaultLongQueue();
    }

    /**
     * A list in memory; the paging settings are not needed for that.
     */
    public static LongList createList(PagingSettings settings) {
        return new DefaultLongQueue(settings.getPageSize());
    }

    public static DefaultLongQueue createLongQueue(int capacity) {
        return new DefaultLongQueue(capacity);
    }

    public static ObjectIndex createObjectIndex(int capacity) {
        // Presized so that capacity entries fit without the map resizing.
        return new ObjectIndexImpl(capacity);
    }
}
