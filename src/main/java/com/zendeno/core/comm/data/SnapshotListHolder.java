/*
 * Wraps a caller-supplied list of snapshots and returns either the whole list or its first element
 * as a HeapItemDump.
 */
package com.zendeno.core.comm.data;

import com.zendeno.core.classdump.HeapItemDump;

import java.util.List;

public class SnapshotListHolder extends ProfilingData
{
	private List snapshots;

	public SnapshotListHolder(List snapshots)
	{
		this.snapshots = snapshots;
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

	/**
	 * Requires at least one element; on an empty list, get(0) throws.
	 */
	public HeapItemDump getFirstSnapshot()
	{
		return (HeapItemDump)snapshots.get(0);
	}

	public List getSnapshots()
	{
		return snapshots;
	}
}
