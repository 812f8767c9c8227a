package com.zendeno.core.comm.agent;

import com.zendeno.api.platform.data.ProbeInfo;

import java.util.Map;

/**
 * The probes of an agent, by name.
 */
class ProbeInfoImpl implements ProbeInfo {
    final Map probes;

    ProbeInfoImpl(Map probes) {
        this.probes = probes;
    }

    public Map getProbeNames() {
        // Returns the map given, not a copy.
        return probes;
    }
}
