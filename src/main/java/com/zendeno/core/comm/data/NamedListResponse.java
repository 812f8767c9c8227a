/*
 * Reads a list of numbered labels followed by an optional name; each list item is introduced by a
 * true marker.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NamedListResponse extends ProfilingData
{
	private List entries = new ArrayList();
	private String name;

	@Override
	public void readCustom(CustomDataInput in, int version) throws IOException 
	{
		super.readCustom(in, version);

		while(in.readBoolean())
		{
			entries.add(new IdentifierEntry(in));
		}

		// The name is present only if this flag is true; otherwise getName returns null.
		if(in.readBoolean())
		{
			name = in.readUTF();
		}
	}

	public String getName()
	{
		return name;
	}

	public List getEntries()
	{
		return entries;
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
