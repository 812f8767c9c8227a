/*
 * Reads an optional profile tree into a node created up front, so getDataSet never returns null.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.model.ProfileNode;

import java.io.IOException;

public abstract class DataSetResponse extends ProfilingData
{
	private ProfileNode dataSet;

	public DataSetResponse()
	{
		dataSet = new ProfileNode();
	}

	public ProfileNode getDataSet()
	{
		return dataSet;
	}

	@Override
	public void readCustom(CustomDataInput in, int version) throws IOException 
	{
		super.readCustom(in, version);

		// Only a marker byte of 1 means a tree follows; any other value leaves the node empty.
		if(in.readByte() == 1)
		{
			dataSet.read(in, null);
		}
	}
}
