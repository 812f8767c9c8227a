/*
 * Reads a boolean and then a name from the stream, in that order, after the base fields.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;

import java.io.IOException;

public class StringFlagResponse extends ProfilingData
{
	/**
	 * Defaults to true until readCustom replaces it.
	 */
	private boolean enabled = true;
	private String name;

	@Override
	public void readCustom(CustomDataInput in, int version) throws IOException 
	{
		super.readCustom(in, version);

		enabled = in.readBoolean();
		name = in.readUTF();
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public String getName()
	{
		return name;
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
