package com.zendeno.api.platform.parameters;

/**
 * Selects the thread states in which data was recorded.
 */
public enum ThreadStatus {

    ALL("all"),

    RUNNING("running"),

    WAITING("waiting"),

    /**
     * NET_IO's name, "netio", has no separator.
     */
    BLOCKING("blocking"),

    NET_IO("netio");

    private final String name;

    ThreadStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
