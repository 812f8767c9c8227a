package com.zendeno.api.platform.structures;

/**
 * A thread of the profiled VM.
 */
public interface ThreadInfo {

    /**
     * Boxed, so the type allows null.
     */
    Long getThreadId();
}
