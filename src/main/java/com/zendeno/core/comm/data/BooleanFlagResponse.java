/*
 * Holds one of two results fixed at construction: either an enabled state, or a data set paired
 * with a flag. It reports itself as streamed and replayable.
 */
package com.zendeno.core.comm.data;

import com.zendeno.core.model.DataSetSpec;

public class BooleanFlagResponse extends ProfilingData
{
	private DataSetSpec dataSet;
	private boolean enabled;
	private boolean flag;

	/**
	 * Sets only enabled, so dataSet stays null and flag stays false.
	 */
	public BooleanFlagResponse(boolean enabled)
	{
		this.enabled = enabled;
	}

	public BooleanFlagResponse(DataSetSpec dataSet, boolean flag)
	{
		this.dataSet = dataSet;
		this.flag = flag;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public boolean isFlag()
	{
		return flag;
	}

	public DataSetSpec getDataSet()
	{
		return dataSet;
	}

	@Override
	public boolean isStreamed()
	{
		return true;
	}

	@Override
	public boolean isReplayable()
	{
		return true;
	}
}
