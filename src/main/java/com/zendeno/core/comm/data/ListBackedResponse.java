/*
 * Base for responses built locally around an ArrayList; it either keeps the given list as is or
 * makes a new empty one.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;

import java.io.IOException;
import java.util.ArrayList;

public abstract class ListBackedResponse extends ProfilingData
{
	private ArrayList items;

	protected ListBackedResponse(ArrayList items)
	{
		this.items = items;
	}

	public ListBackedResponse()
	{
		items = new ArrayList();
	}

	public ArrayList getItems()
	{
		return items;
	}

	/**
	 * Throws on any stream read, without calling the superclass, so these responses cannot be
	 * decoded.
	 */
	@Override
	public void readCustom(CustomDataInput in, int version) throws IOException 
	{
		throw new UnsupportedOperationException();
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
