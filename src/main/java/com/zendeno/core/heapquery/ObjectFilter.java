/*
 * Two package-level checks on a heap object record, one forward and one backward; as shown, both
 * return false for every record.
 */
package com.zendeno.core.heapquery;

import java.io.IOException;

class ObjectFilter {

    ObjectFilter() {
    }

    boolean includesForward(com.zendeno.core.heap.HeapObjectRecord entry)
        throws IOException 
    {
        return false;
    }

    boolean includesBackward(com.zendeno.core.heap.HeapObjectRecord entry)
        throws IOException 
    {
        return false;
    }

}
