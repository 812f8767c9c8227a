package com.zendeno.api.platform.descriptors;

/**
 * Describes a thread, a class, a method, an array type or a payload.
 */
public interface Descriptor {

    /**
     * Display text; the same call serves every kind of descriptor.
     */
    String getDescription();
}
