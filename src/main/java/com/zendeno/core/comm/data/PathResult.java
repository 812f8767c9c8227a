package com.zendeno.core.comm.data;

import java.util.List;

/**
 * The path found between two objects; null when none was found or the search ran out of memory.
 */
public class PathResult extends ListResponse
{
	public PathResult(List path)
	{
		super(path);
	}

	/**
	 * The flag is not kept; the path is null either way.
	 */
	public PathResult(boolean outOfMemory)
	{
		super(null);
	}

	public List getPath()
	{
		return getItems();
	}
}
