/*
 * Holds a reference search built from seed references: direction, mode, depth limit, class ids,
 * and the seeds converted to locators. Both serialization methods throw
 * UnsupportedOperationException, so these values are read only through the getters.
 */
package com.zendeno.core.comm.message;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.classdump.ReferenceLocator;
import com.zendeno.core.classdump.ReferenceEntry;
import com.zendeno.core.comm.request.ReferenceDirection;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ReferenceQueryRequest extends BaseRequest
{
    /**
     * This is a HashSet, so iterating getEntries does not follow the order of the seed collection.
     */
    private Set entries = new HashSet();
    private ReferenceDirection kind;
    private ReferenceMode mode;
    private List ids;
    private int depth;

    /**
     * The parameters map to other field names: direction becomes kind, limit becomes depth and
     * classIds becomes ids, with classIds stored by reference.
     */
    public ReferenceQueryRequest(int requestId, ReferenceDirection direction, Collection seedReferences, int limit,
            List classIds, ReferenceMode mode)
    {
        super(requestId);
        this.kind = direction;
        this.mode = mode;
        this.depth = limit;
        this.ids = classIds;
        
        // Each seed must be a ReferenceEntry and is copied into a ReferenceLocator. A null
        // collection throws here.
        for (Iterator iterator = seedReferences.iterator(); iterator.hasNext();)
        {
            ReferenceEntry ref = (ReferenceEntry) iterator.next();
            // The set is built here, so later changes to seedReferences do not reach getEntries.
            entries.add(new ReferenceLocator(ref.getOwnerId(), ref.getName(), ref.getKind(), ref.getIndex()));
        }
    }

    public List getIds()
    {
        return ids;
    }

    public int getDepth()
    {
        return depth;
    }

    public void readCustom(CustomDataInput in, int protocolVersion) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public Set getEntries()
    {
        return entries;
    }

    public ReferenceDirection getKind()
    {
        return kind;
    }

    public ReferenceMode getMode()
    {
        return mode;
    }
}
