package com.zendeno.core.classdump;

/**
 * A CPU or allocation hotspot node: its values identify the method (item id) and line.
 */
public interface ProfilingHotspot {
    NodeStats getItem();

    /**
     * A short, so line numbers above 32767 cannot be represented.
     */
    short getLineNumber();
}
