/*
 * Serializes a scope type and a set of class ids, writing each id as a text token rather than a
 * number. The output is the scope id, the entry count, then one UTF string per id; reading is
 * unsupported.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.core.util.collection.IntIterator;
import com.zendeno.core.util.collection.ints.IntCollection;

import java.io.IOException;

public class ClassEntryRequest implements CustomSerializable
{
    private ScopeType scopeType;
    private IntCollection entries;

    public ClassEntryRequest(ScopeType scopeType, IntCollection entries)
    {
        this.scopeType = scopeType;
        this.entries = entries;
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {
        out.writeInt(scopeType.getId());
        out.writeInt(this.entries.size());

        IntIterator it = this.entries.iterator();
        while(it.hasNext())
        {
            int classId = it.next();
            // The id is written in base 36 between the prefix and a trailing colon: class id 100
            // becomes C1:2s:, and a negative id keeps its minus sign, as in C1:-5:.
            String id = "C1:" + Integer.toString(classId, 36);
            out.writeUTF(id + ":");
        }
    }

    public void readCustom(CustomDataInput in, int protocolVersion) throws IOException
    {
        throw new UnsupportedOperationException();
    }
}
