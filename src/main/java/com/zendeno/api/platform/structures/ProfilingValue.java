package com.zendeno.api.platform.structures;

/**
 * A value of a recording: a hotspot or a node of a call tree.
 */
public interface ProfilingValue {

    /**
     * One long per value, so any figure a recording gives has to fit in it.
     */
    long getValue();
}
