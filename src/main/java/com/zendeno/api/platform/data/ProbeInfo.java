package com.zendeno.api.platform.data;

/**
 * The probes of an agent.
 */
public interface ProbeInfo {
}
