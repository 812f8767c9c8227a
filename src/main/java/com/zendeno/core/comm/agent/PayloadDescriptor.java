package com.zendeno.core.comm.agent;

import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.core.classdump.MethodInfo;

/**
 * Describes a payload, which the agent sends as a method of a payload pseudo-class.
 */
class PayloadDescriptor implements Descriptor {
    final MethodInfo method;

    PayloadDescriptor(MethodInfo method) {
        this.method = method;
    }

    public String getDescription() {
        // The pseudo-class is left out; only the method name is shown.
        return method.getMethodName();
    }
}
