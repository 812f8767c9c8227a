package com.zendeno.core.collection.factory;

import com.zendeno.core.util.collections.IdCollection;
import com.zendeno.core.util.collections.LongIterator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Reads and writes id collections. The form describes itself: a byte id size (4 or 8), an int
 * count, then the ids with that size.
 */
public final class IdCollectionIO {

    private IdCollectionIO() {
    }

    public static void write(IdCollection ids, int idSize, DataOutput out) throws IOException {
        // Any size other than 4 writes 8-byte longs.
        out.writeByte(idSize);
        out.writeInt(ids.size());
        for (LongIterator it = ids.iterator(); it.hasNext();) {
            long id = it.next();
            if (idSize == 4) {
                // The cast keeps only the low 32 bits, so larger ids do not survive size 4.
                out.writeInt((int) id);
            } else {
                out.writeLong(id);
            }
        }
    }

    /**
     * Adds the ids read to the given collection.
     */
    public static void read(IdCollection ids, DataInput in) throws IOException {
        // The byte is signed. Any value but 4 is read as 8-byte ids, and a negative count reads
        // nothing.
        int idSize = in.readByte();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // Int ids are sign-extended, so 0xFFFFFFFF written with size 4 reads back as -1. The
            // collection is not cleared first.
            ids.add(idSize == 4 ? in.readInt() : in.readLong());
        }
    }
}
