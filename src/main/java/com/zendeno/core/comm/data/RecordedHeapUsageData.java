/*
 * Extends instance count data with a second set of values, read right after the superclass fields,
 * and offers both sets through the RecordedHeapUsage interface.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.api.platform.data.RecordedHeapUsage;
import com.zendeno.core.comm.adapter.SetAdapter;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class RecordedHeapUsageData extends InstanceCountData implements RecordedHeapUsage
{
	private Set gcValues = new HashSet();

	public RecordedHeapUsageData()
	{
		super();
	}

	public Set getGcValues()
	{
		return gcValues;
	}

	@Override
	public void readCustom(CustomDataInput in, int version) throws IOException 
	{
		super.readCustom(in, version);

		readInstances(in, gcValues, version);
	}

	//--- Implementation of com.zendeno.api.platform.data.RecordedHeapUsage interface

	public Set getHeapValuesGC() {
		// Wraps the stored set in a new SetAdapter on every call; getHeapValuesLive does the same
		// for getInstances.
		return new SetAdapter(getGcValues());
	}

	public Set getHeapValuesLive() {
		return new SetAdapter(getInstances());
	}

}
