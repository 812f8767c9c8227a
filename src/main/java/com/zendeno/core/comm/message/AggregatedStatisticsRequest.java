/*
 * Counts the objects in a heap snapshot by class and serializes the totals. setSources must supply
 * the object set and heap reader before writeCustom runs, or the first dereference throws
 * NullPointerException. writeCustom walks every id in the set and looks up its record. It groups
 * the records by external class id in an index of tallies, then writes the groups followed by the
 * stored limit.
 */
package com.zendeno.core.comm.message;

import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.heap.ObjectRecord;
import com.zendeno.core.heap.ObjectSet;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.util.collections.LongIterator;
import com.zendeno.core.util.collections.map.ObjectIndex;
import com.zendeno.core.util.collections.map.ObjectIndexImpl;
import com.zendeno.core.util.collections.map.ObjectIndexIterator;

import java.io.IOException;

public abstract class AggregatedStatisticsRequest extends BaseRequest
{
    private int limit;
    private ObjectSet snapshot;
    private HeapReader metadata;

    public AggregatedStatisticsRequest(int requestId, int limit)
    {
        super(requestId);
        this.limit = limit;
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {
        super.writeCustom(out, protocolVersion);

        ObjectIndex map = new ObjectIndexImpl();
        LongIterator it = snapshot.getIterator();
        while (it.hasNext())
        {
            // The set yields longs, which are narrowed to int for the reader lookup.
            int referenceId = (int) it.next();
            ObjectRecord record  = metadata.getRecord(referenceId);
            long classId = metadata.toExternalId(record.getClassId());
            // Records whose class maps to external id 0 are left out of every tally and out of the
            // written group count.
            if (classId == 0) continue;

            ReferenceTally counter  = (ReferenceTally) map.get(classId);
            if (counter == null)
            {
                counter = new ReferenceTally();
                map.put(classId, counter);
            }
            counter.add(record.getShallowSize());
        }

        // BaseRequest writes nothing, so the stream starts here: an int group count, then per
        // class its id, a long total shallow size and an int count, then the int limit.
        out.writeInt(map.size());
        ObjectIndexIterator iterator = map.iterator();
        while(iterator.hasNext())
        {
            iterator.next();

            out.writeId(iterator.key());
            out.writeLong(((ReferenceTally)iterator.value()).totalSize);
            out.writeInt(((ReferenceTally)iterator.value()).count);
        }

        out.writeInt(limit);
    }

    public void setSources(ObjectSet snapshot, HeapReader metadata)
    {
        this.snapshot = snapshot;
        this.metadata = metadata;
    }
}
