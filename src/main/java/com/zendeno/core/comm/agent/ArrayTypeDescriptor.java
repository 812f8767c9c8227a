/*
 * Describes an array element type as a Descriptor; AgentConnection builds one per heap value type,
 * caches it, and the array type is looked up by that heap type's code.
 */
package com.zendeno.core.comm.agent;

import com.zendeno.api.platform.descriptors.ArrayDescriptor;
import com.zendeno.api.platform.parameters.ArrayType;
import com.zendeno.core.classdump.HeapValueType;

class ArrayTypeDescriptor implements ArrayDescriptor {
    final AgentConnection owner;
    final HeapValueType  type;

    ArrayTypeDescriptor(AgentConnection owner, HeapValueType type) {
        this.owner = owner;
        this.type = type;
    }

    public String getDescription() {
        return type.getTypeName();
    }

    public ArrayType getType() {
        return ArrayType.getById(type.getCode());
    }
}
