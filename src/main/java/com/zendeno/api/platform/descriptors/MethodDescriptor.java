package com.zendeno.api.platform.descriptors;

/**
 * Describes a method.
 */
public interface MethodDescriptor extends Descriptor {
}
