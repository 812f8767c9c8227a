/*
 * Carries a set number with either a start and end time or a flag, filled by one of its
 * constructors or read from the stream.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;

import java.io.IOException;

public class TimedRangeResponse extends ProfilingData
{
    private int setNumber;
    private long startTime;
    private long endTime;
    private boolean flag;

    public TimedRangeResponse(int setNumber, long startTime, long endTime)
    {
        this.setNumber = setNumber;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Leaves both times at 0.
     */
    public TimedRangeResponse(int setNumber, boolean flag)
    {
        this.setNumber = setNumber;
        this.flag = flag;
    }

    public TimedRangeResponse()
    {
    }

    public int getSetNumber()
    {
        return setNumber;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public boolean isFlag()
    {
        return flag;
    }

    @Override
    public void readCustom(CustomDataInput in, int version) throws IOException 
    {
        super.readCustom(in, version);

        // Reads set number, start time and end time in that order. flag is not read, so it keeps
        // its constructor value, which is false for the no-argument form.
        setNumber = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
    }

	@Override
	public boolean isStreamed()
	{
		return false;
	}

	@Override
	public boolean isReplayable()
	{
		return false;
	}
}
