package com.zendeno.core.comm.message;

import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.heap.HeapNode;
import com.zendeno.core.heap.HeapReader;
import com.zendeno.core.heap.ReferenceCallback;
import com.zendeno.core.util.collection.LongIterator;
import com.zendeno.core.util.collection.index.ObjectIndex;
import com.zendeno.core.util.collection.index.ObjectIndexIterator;
import com.zendeno.core.util.collection.index.ObjectIndexMap;

import java.io.IOException;

/**
 * Groups the snapshot's references by class and writes a count and total size per class.
 * setSources must be called before writing, or the fields are null.
 */
public abstract class AggregatedStatisticsRequest extends BaseRequest
{
    private int limit;
    private HeapNode snapshot;
    private HeapReader metadata;

    public AggregatedStatisticsRequest(int requestId, int limit)
    {
        super(requestId);
        this.limit = limit;
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {
        super.writeCustom(out, protocolVersion);

        ObjectIndex map = new ObjectIndexMap();
        LongIterator it = snapshot.getReferenceIds();
        while (it.hasNext())
        {
            // The reference id is cast to int, so the high bits of the long are dropped.
            int referenceId = (int) it.next();
            ReferenceCallback callback  = metadata.referenceAt(referenceId);
            long classId = callback.getClassId();
            // References with class id 0 are skipped and do not count toward any class.
            if (classId == 0) continue;

            ReferenceTally counter  = (ReferenceTally) map.get(classId);
            if (counter == null)
            {
                counter = new ReferenceTally();
                map.put(classId, counter);
            }
            counter.add(callback.getValue());
        }

        // Layout: the class count, then id, total size and count for each class, then the limit.
        out.writeInt(map.size());
        ObjectIndexIterator iterator = map.iterator();
        while(iterator.hasNext())
        {
            iterator.next();

            // The class id key is passed back through referenceAt to get what is written with
            // writeId.
            out.writeId(metadata.referenceAt(iterator.key()));
            out.writeLong(((ReferenceTally)iterator.value()).totalSize);
            out.writeInt(((ReferenceTally)iterator.value()).count);
        }

        out.writeInt(limit);
    }

    public void setSources(HeapNode snapshot, HeapReader metadata)
    {
        this.snapshot = snapshot;
        this.metadata = metadata;
    }
}
