package com.zendeno.core.classdump;

/**
 * A value handed to tree visitors: the per-node values of a profiling tree.
 */
public interface DumpItem {
}
