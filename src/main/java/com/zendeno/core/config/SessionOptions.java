package com.zendeno.core.config;

import java.util.Properties;

/**
 * Options of a session opened from a snapshot: its name and settings that override the
 * configuration file.
 */
public class SessionOptions {

    private final String sessionName;
    private final Properties overrides;

    /**
     * Both values are stored as given; the properties are not copied.
     */
    public SessionOptions(String sessionName, Properties overrides) {
        this.sessionName = sessionName;
        this.overrides = overrides;
    }
}
