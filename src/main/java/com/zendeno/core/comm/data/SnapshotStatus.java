package com.zendeno.core.comm.data;

/**
 * Outcome of receiving a snapshot or heap-dump file from the agent.
 */
public enum SnapshotStatus
{
    /**
     * ERROR_OK is success; the other three are failures.
     */
    ERROR_OK,
    ERROR_GENERAL,
    ERROR_NO_DATA,
    ERROR_CRC
}
