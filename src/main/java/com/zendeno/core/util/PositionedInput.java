package com.zendeno.core.util;

/**
 * An input whose read position can be queried and moved.
 */
public interface PositionedInput {
}
