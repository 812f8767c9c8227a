/*
 * Decodes call stacks from several threads and merges them into CallGroup objects keyed by call
 * id. readCustom reads three nested flag-terminated levels (thread id, call id, frames) and
 * collects the stacks for each call id in a HashMap. It then turns each map entry into a CallGroup
 * and sorts the result. The response is persistent but neither streamed nor replayable.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.CallGroup;
import com.zendeno.core.classdump.CallStack;
import com.zendeno.core.classdump.TaggedId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CallGroupsResponse extends ProfilingData {

    private List groups = new ArrayList();

    public List getGroups() {
        return groups;
    }

    @Override
    public void readCustom(CustomDataInput in, int version) throws IOException {
        super.readCustom(in, version);
        Map callGroups = new HashMap();
        // Each level continues while a true flag comes before another element, and a false flag
        // ends that level, so an empty thread list is a single false.
        while (in.readBoolean()) {
            Long tid = in.readId();
            while (in.readBoolean()) {
                long callId = in.readLong();
                // Stacks for the same call id from different threads land in one list: call 7 seen
                // on threads 1 and 2 yields one group holding two stacks.
                List callStacks = (List)callGroups.get(callId);
                if (callStacks == null) {
                    callStacks = new ArrayList();
                    callGroups.put(callId, callStacks);
                }
                List callFrames = new ArrayList();
                while (in.readBoolean()) {
                    TaggedId taggedId = new TaggedId();
                    taggedId.readCustom(in, version);
                    callFrames.add(taggedId);
                }
                // Frames are stored in the reverse of their wire order.
                Collections.reverse(callFrames);
                callStacks.add(new CallStack(tid, callFrames));
            }
        }
        for (Iterator it = callGroups.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            groups.add(new CallGroup(((Long)entry.getKey()).longValue(), (List)entry.getValue()));
        }
        // HashMap iteration order is arbitrary, so sorting by CallGroup's natural ordering gives a
        // fixed order.
        Collections.sort(groups);
    }

    public boolean isPersistent() {
        return true;
    }

    public boolean isReplayable() {
        return false;
    }

    public boolean isStreamed() {
        return false;
    }

}
