package com.zendeno.core.comm.data;

/**
 * Tells whether loading a snapshot file ended without a usable snapshot ({@code finished} true) or
 * the snapshot is ready to be queried (false).
 */
public class SnapshotData extends ProfilingData
{
    /**
     * Set only in the constructor; the wire carries just the common header.
     */
    private final boolean finished;

    public SnapshotData(boolean finished)
    {
        this.finished = finished;
    }

    public boolean isFinished()
    {
        return finished;
    }
}
