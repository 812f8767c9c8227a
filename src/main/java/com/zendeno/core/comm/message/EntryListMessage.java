package com.zendeno.core.comm.message;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.core.comm.request.ObjectIdFlag;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks the live VM to evaluate objects of a heap dump. Each entry is a key (the heap index of the
 * candidate) with the flagged object ids to evaluate; the reply lists the keys that matched.
 * <p>
 * Layout: {@code int entryCount, entryCount x (long key, int n, n x ObjectIdFlag (boolean isClass, id objectId))},
 * then the fields of the subclass.
 */
public class EntryListMessage implements CustomSerializable
{
    /**
     * LinkedHashMap keeps insertion order, so the entries go on the wire in the order they were
     * added.
     */
    private Map entries = new LinkedHashMap();

    public void addEntry(long key, Collection objectIdFlags)
    {
        // Adding a key again replaces its collection but keeps its first position, so the written
        // count is of distinct keys.
        entries.put(Long.valueOf(key), objectIdFlags);
    }

    public Map getEntries()
    {
        return entries;
    }

    public void readCustom(CustomDataInput in, int protocolVersion) throws IOException
    {
        // This message is only written, so reading always throws.
        throw new UnsupportedOperationException();
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {
        out.writeInt(entries.size());
        for (Iterator iterator = entries.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iterator.next();
            // Every element must be an ObjectIdFlag, else the cast below throws part way through
            // the write.
            Collection flags = (Collection) entry.getValue();
            out.writeLong(((Long) entry.getKey()).longValue());
            // The count comes before the flags; an empty collection writes just 0.
            out.writeInt(flags.size());
            for (Iterator it = flags.iterator(); it.hasNext();)
            {
                ((ObjectIdFlag) it.next()).writeCustom(out, protocolVersion);
            }
        }
    }
}
