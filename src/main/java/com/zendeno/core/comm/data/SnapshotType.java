package com.zendeno.core.comm.data;

/**
 * The kind of snapshot the agent reports with a recording snapshot; only its code is known.
 */
public final class SnapshotType
{
    private final int code;

    private SnapshotType(int code)
    {
        this.code = code;
    }

    public static SnapshotType fromCode(int code)
    {
        // Every call makes a new instance; no code is checked or shared.
        return new SnapshotType(code);
    }

    @Override
    public String toString()
    {
        return "SnapshotType " + code;
    }
}
