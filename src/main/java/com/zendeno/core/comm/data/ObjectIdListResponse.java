/*
 * Reads a marker-terminated run of object ids into a BitIdSet, then an optional name, and exposes
 * the set through its IdCollection type.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.util.collections.IdCollection;
import com.zendeno.core.util.collections.sets.BitIdSet;
import com.zendeno.core.util.collections.sets.IdSet;

import java.io.IOException;

public class ObjectIdListResponse extends ProfilingData
{
	private IdSet idSet = new BitIdSet();
	private String name;

	@Override
	public void readCustom(CustomDataInput in, int version) throws IOException 
	{
		super.readCustom(in, version);

		while(in.readBoolean())
		{
			// Ids are read with readLong rather than readCompactLong; a stream of true, 7, false
			// adds only id 7.
			idSet.add(in.readLong());
		}

		if(in.readBoolean())
		{
			name = in.readUTF();
		}
	}

	public String getName()
	{
		return name;
	}

	public IdCollection getIdSet()
	{
		return idSet;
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
