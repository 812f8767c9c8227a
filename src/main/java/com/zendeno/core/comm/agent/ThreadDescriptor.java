/*
 * Describes a thread by its id; the text is fetched from the owner's agent on every getDescription
 * call, not stored.
 */
package com.zendeno.core.comm.agent;

import com.zendeno.api.platform.descriptors.Descriptor;

class ThreadDescriptor implements Descriptor {
    final AgentConnection owner;
    final int threadId;

    ThreadDescriptor(AgentConnection owner, int threadId) {
        this.owner = owner;
        this.threadId = threadId;
    }

    public String getDescription() {
        return owner.agent.getThreadDescription(threadId).getText();
    }
}
