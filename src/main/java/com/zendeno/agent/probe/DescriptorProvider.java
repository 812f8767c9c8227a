package com.zendeno.agent.probe;

/**
 * Resolves probe descriptors by their int id.
 */
public interface DescriptorProvider {

    /**
     * BasePayload.read calls it with each payload's descriptor id.
     */
    Descriptor getDescriptor(int id);
}
