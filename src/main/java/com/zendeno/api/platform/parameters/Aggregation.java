package com.zendeno.api.platform.parameters;

/**
 * The level on which a recording is aggregated.
 */
public enum Aggregation {

    METHOD("method"),

    CLASS("class"),

    PACKAGE("package"),

    COMPONENT("component");

    /**
     * The lower-case name, e.g. "method" for METHOD, unlike name(), which gives "METHOD".
     */
    private final String name;

    Aggregation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
