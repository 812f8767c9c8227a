/*
 * Decides string rules for markMatches. Only String instances are accepted forward, and only when
 * the reader holds primitive values; anything else is sent by id when the connection allows it.
 * Accepted targets have their text rebuilt by readStringValue and compared with the rule's string,
 * match type code and negation.
 */
package com.zendeno.core.heapquery;

import com.zendeno.agent.util.Evaluation;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.comm.message.FilterRule;
import com.zendeno.core.heap.HeapObjectRecord;

import java.io.IOException;

class StringValueMatcher extends ObjectFilter {

    final FilterRule request;
    final HeapQueryRunner owner;

    StringValueMatcher(HeapQueryRunner owner, FilterRule request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    boolean includesForward(HeapObjectRecord visit) throws IOException {
        return owner.heapReader.includesPrimitiveValues() && visit.getClassInfo() != null &&
            visit.getType() == HeapValueType.INSTANCE_OF_CLASS &&
            visit.getClassInfo().getName().equals("java.lang.String");
    }

    @Override
    boolean includesBackward(HeapObjectRecord visit) throws IOException {
        return Evaluation.compareString(owner.readStringValue(visit), (String)request.getValue(),
            request.getType().getCode(), request.isNegated());
    }
}
