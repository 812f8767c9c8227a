/*
 * Message whose writeCustom always throws UnsupportedOperationException, so it cannot be written
 * out. It is neither streamed nor replayable.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataOutput;

import java.io.IOException;

public class UnsupportedMessage extends ProfilingData
{
    public UnsupportedMessage()
    {
    }

    @Override
    public void writeCustom(CustomDataOutput out, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isReplayable()
    {
        return false;
    }

    @Override
    public boolean isStreamed()
    {
        return false;
    }

}
