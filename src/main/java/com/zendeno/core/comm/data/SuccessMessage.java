/*
 * Carries no data of its own and reports itself as both streamed and replayable.
 */
package com.zendeno.core.comm.data;

public class SuccessMessage extends ProfilingData
{
    @Override
    public boolean isReplayable()
    {
        return true;
    }

    @Override
    public boolean isStreamed()
    {
        return true;
    }
}
