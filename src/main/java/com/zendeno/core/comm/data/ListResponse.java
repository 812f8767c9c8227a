/*
 * Base for responses that hold a caller-supplied list, stored as given and returned by getItems.
 * It is neither streamed nor replayable.
 */
package com.zendeno.core.comm.data;

import java.util.List;

public abstract class ListResponse extends ProfilingData
{
	private List items;

	public ListResponse(List items)
	{
		this.items = items;
	}

	public List getItems()
	{
		return items;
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
