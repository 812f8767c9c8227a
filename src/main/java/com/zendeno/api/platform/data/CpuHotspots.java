package com.zendeno.api.platform.data;

/**
 * The CPU hotspots of a recording.
 */
public interface CpuHotspots {
}
