package com.zendeno.api.platform.data;

/**
 * The recorded heap usage of live and garbage collected objects.
 */
public interface RecordedHeapUsage {
}
