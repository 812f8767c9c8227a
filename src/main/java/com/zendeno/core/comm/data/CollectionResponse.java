/*
 * Wraps a caller-supplied collection together with sorted and reversed flags. The flags are only
 * stored and returned; nothing here reads, orders or copies the items.
 */
package com.zendeno.core.comm.data;

import java.util.Collection;

public class CollectionResponse extends ProfilingData
{
	private Collection items;
	private boolean sorted, reversed;

	public CollectionResponse(Collection items, boolean sorted, boolean reversed)
	{
		this.items = items;
		this.sorted = sorted;
		this.reversed = reversed;
	}

	public Collection getItems()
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

	public boolean isSorted()
	{
		return sorted;
	}

	public boolean isReversed()
	{
		return reversed;
	}
}
