/*
 * Reads a map of long keys to strings. Each pair is preceded by a true marker, and a false ends
 * the run.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LongStringMapResponse extends ProfilingData
{
	private Map map = new HashMap();

	@Override
	public void readCustom(CustomDataInput in, int version) throws IOException 
	{
		super.readCustom(in, version);

		while(in.readBoolean())
		{
			long key = in.readLong();
			String value = in.readUTF();

			// A repeated key keeps its last value, because HashMap.put replaces the earlier one.
			map.put(key, value);
		}
	}

	public Map getMap()
	{
		return map;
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
