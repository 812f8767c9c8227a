/*
 * Contract for a labeled item with an id, a name, a millisecond time span and parallel arrays of
 * sample times and state flags.
 */
package com.zendeno.core.classdump;

public abstract interface Labeled {
    public static final long TICKS_PER_MS = 10000L;

    public abstract Long getId();

    public abstract String getName();

    public abstract int getStartMs();

    public abstract int getEndMs();

    public abstract int getElapsedMs();

    public abstract int[] getSampleTimes();

    public abstract byte[] getStateFlags();
}
