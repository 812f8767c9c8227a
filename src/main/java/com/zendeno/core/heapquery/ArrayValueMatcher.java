package com.zendeno.core.heapquery;

import com.zendeno.core.classdump.HeapItemDump;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.comm.message.FilterRule;
import com.zendeno.core.heap.HeapObjectRecord;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Matches primitive arrays against the rule's boxed values: EQUALS compares the whole array,
 * STARTS_WITH, ENDS_WITH and CONTAINS look for the values as a run of elements.
 */
class ArrayValueMatcher extends ObjectFilter {

    final HeapQueryRunner owner;
    final HeapValueType kind;
    final FilterRule rule;

    ArrayValueMatcher(HeapQueryRunner owner, HeapValueType kind, FilterRule rule) {
        this.owner = owner;
        this.kind = kind;
        this.rule = rule;
    }

    @Override
    boolean includesForward(HeapObjectRecord record) throws IOException {
        // Without primitive values in the dump the array is sent for remote evaluation.
        return record.getType() == kind && owner.heapReader.includesPrimitiveValues();
    }

    @Override
    boolean includesBackward(HeapObjectRecord record) throws IOException {
        HeapItemDump dump = owner.heapReader.getHeapItem(record.getIntIndex());
        List elements = dump.getReferences();
        // List.equals compares elements with equals, so boxed types must match: Integer 1 never
        // equals Long 1.
        List values = Arrays.asList((Object[])rule.getValue());
        // last is negative when the rule has more values than the array, and the guards keep
        // subList in range. With 5 elements and 2 values, last is 3, so ENDS_WITH compares
        // elements 3 and 4.
        int last = elements.size() - values.size();
        switch (rule.getType()) {
            case EQUALS:
                return elements.equals(values);
            case STARTS_WITH:
                return last >= 0 && elements.subList(0, values.size()).equals(values);
            case ENDS_WITH:
                return last >= 0 && elements.subList(last, elements.size()).equals(values);
            case CONTAINS:
                // An empty value list matches every array here, as it also does for STARTS_WITH
                // and ENDS_WITH.
                return java.util.Collections.indexOfSubList(elements, values) >= 0;
            default:
                return false;
        }
    }
}
