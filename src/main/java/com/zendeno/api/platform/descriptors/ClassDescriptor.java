package com.zendeno.api.platform.descriptors;

/**
 * Describes a class.
 */
public interface ClassDescriptor extends Descriptor {
}
