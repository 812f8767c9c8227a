/*
 * Thread states, each with a numeric code, a display label and a color from ColoredState; fromCode
 * maps a code back to its constant.
 */
package com.zendeno.core.classdump;

import java.awt.Color;

public enum ThreadStatus
        implements ColoredState {
    DEAD(1, "Dead", GRAY), RUNNABLE(63, "Runnable", GREEN), BLOCKED(64, "Blocked", RED), WAITING(65, "Waiting", ORANGE), NET_IO(66, "Net I/O", CYAN);

    /**
     * Every state except DEAD.
     */
    public static final ThreadStatus[] TRACKED_STATES = {RUNNABLE, WAITING, BLOCKED, NET_IO};
    private int code;
    private String label;
    private Color color;

    public static ThreadStatus fromCode(int code) {
        // Linear search over values(); an unknown code such as 2 throws AssertionError rather than
        // returning null.
        for (ThreadStatus status : values()) {
            if (status.getCode() == code)
                return status;
        }

        throw new AssertionError("no thread status type with id " + code + " found");
    }

    private ThreadStatus(int code, String label, Color color) {
        this.code = code;
        this.label = label;
        this.color = color;
    }

    public int getCode() {
        return this.code;
    }

    public Color getColor() {
        return this.color;
    }

    public int getOrdinal() {
        // Declaration order, DEAD 0 through NET_IO 4.
        return ordinal();
    }

    public Color getDisplayColor() {
        return getColor();
    }

    public String getLabel() {
        return this.label;
    }

    public String toString() {
        return this.label;
    }
}
