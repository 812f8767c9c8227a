package com.zendeno.api.platform.data;

/**
 * The allocation hotspots of a recording.
 */
public interface AllocationHotspots {
}
