package com.zendeno.api.platform.data;

import java.util.Map;

/**
 * The probes of an agent.
 */
public interface ProbeInfo {
    /** The display name of each probe, by probe name. */
    Map getProbeNames();
}
