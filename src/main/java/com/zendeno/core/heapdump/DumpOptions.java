package com.zendeno.core.heapdump;

import com.zendeno.core.util.collections.map.ObjectIndex;

/**
 * What a heap reader needs besides the file: the format version (the file has none), and for
 * reading without a connection the class table (class id to ClassData).
 */
public class DumpOptions {
    private final int version;
    private final ObjectIndex classTable;

    /**
     * The connection's protocol version and class list are used.
     */
    public DumpOptions() {
        this(0, null);
    }

    /**
     * @param version the format version, or 0 for the connection's protocol version
     * @param classTable the class table, or null for the connection's class list
     */
    public DumpOptions(int version, ObjectIndex classTable) {
        // version is not checked: HeapReader uses it only when above 0, so 0 and negative values
        // fall back to the connection.
        this.version = version;
        this.classTable = classTable;
    }

    public int getVersion() {
        return version;
    }

    public ObjectIndex getClassTable() {
        return classTable;
    }
}
