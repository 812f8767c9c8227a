package com.zendeno.api.platform.structures;

/**
 * The instance count and size of a class on the heap.
 */
public interface HeapValue {
}
