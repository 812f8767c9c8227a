/*
 * Carries a single boolean that is read from the stream right after the base fields ProfilingData
 * reads.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;

import java.io.IOException;

public class BooleanResponse extends ProfilingData
{
	private boolean flag;

	@Override
	public void readCustom(CustomDataInput in, int version) throws IOException 
	{
		super.readCustom(in, version);

		// Must follow the superclass read so the stream stays aligned.
		this.flag = in.readBoolean();
	}

	public boolean isFlag()
	{
		return flag;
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
