/*
 * Holds one heap item dump given at construction and returns it unchanged; it is neither streamed
 * nor replayable.
 */
package com.zendeno.core.comm.data;

import com.zendeno.core.classdump.HeapItemDump;

public class SingleEntryResponse extends ProfilingData
{
	private HeapItemDump entry;

	public SingleEntryResponse(HeapItemDump entry)
	{
		this.entry = entry;
	}

	public HeapItemDump getEntry()
	{
		return entry;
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
