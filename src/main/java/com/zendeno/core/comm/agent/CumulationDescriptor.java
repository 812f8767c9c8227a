package com.zendeno.core.comm.agent;

import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.core.classdump.MethodInfo;

/**
 * Describes a cumulation whose real class is not known.
 */
class CumulationDescriptor implements Descriptor {
    final MethodInfo method;

    CumulationDescriptor(MethodInfo method) {
        this.method = method;
    }

    public String getDescription() {
        // Uses the full method description. PayloadDescriptor shows only the name.
        return method.getDescription();
    }
}
