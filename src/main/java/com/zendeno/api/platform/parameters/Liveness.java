package com.zendeno.api.platform.parameters;

/**
 * Selects live objects, garbage collected objects or both.
 */
public enum Liveness {

    LIVE("live"),

    /**
     * Its name is the short "gc", not derived from the constant.
     */
    GARBAGE_COLLECTED("gc"),

    ALL("all");

    private final String name;

    Liveness(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
