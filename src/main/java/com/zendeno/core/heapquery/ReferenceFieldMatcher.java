/*
 * Decides primitive instance-field rules for markMatches. Every non-instance target is accepted
 * forward, and instances are accepted as well when the reader holds primitive values. Only
 * instances whose field value is within the rule's range pass backward, and the instances skipped
 * forward are sent by id instead.
 */
package com.zendeno.core.heapquery;

import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.comm.message.FilterRule;
import com.zendeno.core.heap.HeapObjectRecord;

import java.io.IOException;

class ReferenceFieldMatcher extends ObjectFilter {

    final FilterRule request;
    final HeapQueryRunner owner;

    ReferenceFieldMatcher(HeapQueryRunner owner, FilterRule request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    boolean includesForward(HeapObjectRecord visit) throws IOException {
        return owner.heapReader.includesPrimitiveValues() || visit.getType() != HeapValueType.INSTANCE_OF_CLASS;
    }

    @Override
    boolean includesBackward(HeapObjectRecord visit) throws IOException {
        return visit.getType() == HeapValueType.INSTANCE_OF_CLASS &&
            owner.matchesInstanceField(request, owner.heapReader.getHeapItem(visit.getIntIndex()));
    }
}
