package com.zendeno.core.comm.agent;

import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.core.classdump.HeapValueType;

/**
 * Describes the instances of java.lang.Class. The same instance is cached in AgentConnection.
 */
class ConcreteClassDescriptor implements Descriptor {
    final AgentConnection owner;

    ConcreteClassDescriptor(AgentConnection owner) {
        this.owner = owner;
    }

    public String getDescription() {
        // Every instance gives the same description.
        return HeapValueType.CONCRETE_CLASS.getTypeName();
    }
}
