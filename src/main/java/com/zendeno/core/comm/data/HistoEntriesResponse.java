/*
 * Reads a count-prefixed list of histogram entries; each entry decodes itself from the stream
 * using the same protocol version.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.java.DumpCreator;
import com.zendeno.agent.util.CustomDataInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HistoEntriesResponse extends ProfilingData
{
	private List histoEntries;

	public HistoEntriesResponse()
	{
		histoEntries = new ArrayList();
	}

	@Override
	public void readCustom(CustomDataInput in, int version) throws IOException 
	{
		super.readCustom(in, version);

		// A count of 0 or less reads nothing further and leaves the list empty. Entries accumulate
		// if readCustom runs twice.
		int count = in.readInt();
		for(int i = 0; i < count; i++)
		{
			histoEntries.add(new DumpCreator.HistoEntry(in, version));
		}
	}

	public List getHistoEntries()
	{
		return histoEntries;
	}

	@Override
	public boolean isReplayable()
	{
		return false;
	}

	@Override
	public boolean isStreamed()
	{
		return false;
	}
}
