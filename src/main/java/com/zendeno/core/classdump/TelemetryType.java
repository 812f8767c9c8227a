/*
 * Maps each telemetry series kind to an int code and back; fromCode scans the constants in order
 * and falls back to COUNT for any code not listed.
 */
package com.zendeno.core.classdump;

/**
 * Kinds of additional telemetry series.
 */
public enum TelemetryType {
    COUNT(0),
    SIZE(1),
    TIME(2),
    PERCENT(3);

    private final int code;

    TelemetryType(int code) {
        this.code = code;
    }

    /**
     * An unknown code gives COUNT.
     */
    public static TelemetryType fromCode(int code) {
        for (TelemetryType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return COUNT;
    }

    public int getCode() {
        return code;
    }
}
