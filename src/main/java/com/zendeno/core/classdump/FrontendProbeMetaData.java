package com.zendeno.core.classdump;

/**
 * What the agent describes of a probe, kept under the probe's registered name.
 */
public class FrontendProbeMetaData {
    private final String name;
    private final String displayName;
    private final String description;

    public FrontendProbeMetaData(String name, String displayName, String description) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
    }
}
