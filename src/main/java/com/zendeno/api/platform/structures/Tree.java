package com.zendeno.api.platform.structures;

/**
 * A call tree or backtrace of a recording.
 */
public interface Tree {
}
