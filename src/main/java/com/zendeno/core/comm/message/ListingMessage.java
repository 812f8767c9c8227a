package com.zendeno.core.comm.message;

import com.zendeno.core.classdump.ReferenceLocator;

import java.util.List;

/**
 * Local request for the references of an object set along a path; the limit is the id of the
 * object set that restricts the last step.
 */
public class ListingMessage extends BaseFlagMessage
{
    private boolean sorted;
    private List<ReferenceLocator> items;
    private int limit;

    /**
     * The path list is stored as passed, not copied, so later changes to it show through getItems.
     */
    public ListingMessage(int setId, boolean deep, boolean sorted, List<ReferenceLocator> path, int limitSetId)
    {
        super(setId, deep);
        this.sorted = sorted;
        this.items = path;
        this.limit = limitSetId;
    }

    public boolean isSorted()
    {
        return sorted;
    }

    public List<ReferenceLocator> getItems()
    {
        return items;
    }

    public int getLimit()
    {
        return limit;
    }
}
