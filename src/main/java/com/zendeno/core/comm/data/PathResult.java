package com.zendeno.core.comm.data;

import java.util.List;

/**
 * The paths found between two objects, or the note that the search ran out of memory.
 */
public class PathResult extends ListResponse
{
	private final boolean outOfMemory;

	public PathResult(List path)
	{
		super(path);
		this.outOfMemory = false;
	}

	public PathResult(boolean outOfMemory)
	{
		super(null);
		this.outOfMemory = outOfMemory;
	}

	public List getPath()
	{
		return getItems();
	}

	public boolean isOutOfMemory()
	{
		return outOfMemory;
	}
}
