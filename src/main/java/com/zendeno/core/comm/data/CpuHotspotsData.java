/*
 * Exposes a received profile frame as CPU hotspots. The superclass reads the frame tree, then a
 * total time follows. The hotspots are the root's direct children.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.api.platform.data.CpuHotspots;
import com.zendeno.core.comm.internal.AgentConnection;
import com.zendeno.core.model.ProfileNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CpuHotspotsData extends FrameResponse implements CpuHotspots
{
	private long totalTime;

	public CpuHotspotsData(AgentConnection connection)
	{
		super(connection);
	}

	public ProfileNode getRoot()
	{
		return getFrame();
	}

	/**
	 * Builds a new list on every call, holding the root's immediate children in iterator order;
	 * deeper nodes are not included.
	 */
	public List getHotspots()
	{
		List allTimes = new ArrayList();
		getRoot().childIterator();
		for(Iterator it = getRoot().childIterator(); it.hasNext();)
		{
			allTimes.add((ProfileNode)it.next());
		}

		return allTimes;
	}

	public long getTotalTime()
	{
		return totalTime;
	}

	@Override
	public void readCustom(CustomDataInput in, int version) throws IOException 
	{
		super.readCustom(in, version);

		totalTime = in.readLong();
	}

	@Override
	protected boolean hasDuration()
	{
		return false;
	}
}
