package com.zendeno.api.platform.descriptors;

import com.zendeno.api.platform.parameters.ArrayType;

/**
 * Describes an array type.
 */
public interface ArrayDescriptor extends Descriptor {

    /**
     * The element type of the described array, one of the ArrayType values.
     */
    ArrayType getType();
}
