package com.zendeno.core.classdump;

import java.util.List;

/**
 * Call stacks of several threads that share one call id. Groups with more stacks sort first,
 * then by call id.
 */
public class CallGroup implements Comparable {
    private final long callId;
    private final List callStacks;

    public CallGroup(long callId, List callStacks) {
        this.callId = callId;
        this.callStacks = callStacks;
    }

    public long getCallId() {
        return callId;
    }

    public List getCallStacks() {
        return callStacks;
    }

    public int compareTo(Object o) {
        CallGroup that = (CallGroup) o;
        // that's size comes first, so larger groups sort first; ties go by ascending call id, e.g.
        // sizes 3, 3, 1 with ids 7, 2, 5 sort as 2, 7, 5.
        int result = Integer.compare(that.callStacks.size(), callStacks.size());
        return result != 0 ? result : Long.compare(callId, that.callId);
    }
}
