/*
 * Filters the entries that a map or collection walk reports and resolves the rest of the path only
 * from the matching side, adding everything it reaches to the caller's shared result[0].
 */
package com.zendeno.core.heapquery;

import com.zendeno.core.classdump.ReferenceLocator;
import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.comm.request.MatchType;
import com.zendeno.core.util.collections.list.IntArrayList;

import java.io.IOException;
import java.util.List;

/**
 * One map or collection step of HeapQueryRunner.resolveValue: continues the path from the keys
 * (MAP_KEY) or from the values.
 */
class ReferenceValueCallback implements ReferenceCallback {

    final HeapQueryRunner owner;
    final int index;
    final List<ReferenceLocator> list;
    final MatchType type;
    final IntArrayList[] result;

    ReferenceValueCallback(HeapQueryRunner owner, int index, List<ReferenceLocator> list, MatchType type,
        IntArrayList[] result)
    {
        this.owner = owner;
        this.index = index;
        this.list = list;
        this.type = type;
        this.result = result;
    }

    public void onReference(long id, boolean isKey) throws IOException
    {
        // A collection reports isKey false, so it matches only when the current element is not
        // MAP_KEY. The id is narrowed to int because addValues and resolveValue take an int object
        // index.
        if(isKey == (list.get(index).getKind() == ReferenceKind.MAP_KEY))
            HeapVisitCallback.addValues(owner, (int)id, index, list, type, result);
    }
}
