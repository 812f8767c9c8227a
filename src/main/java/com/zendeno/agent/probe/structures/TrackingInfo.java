package com.zendeno.agent.probe.structures;

import com.zendeno.agent.util.CustomDataOutput;

import java.io.IOException;

/**
 * What a tracking request tracks; it writes itself after the request's name and flag.
 */
public interface TrackingInfo {

    /**
     * Called after the request's name and flag are written, so it must not write them again.
     */
    void write(CustomDataOutput out) throws IOException;
}
