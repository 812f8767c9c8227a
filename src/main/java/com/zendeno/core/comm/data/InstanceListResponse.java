/*
 * Decodes the values of one heap item. After a discarded id, the stream gives a value type, a
 * class id resolved against the supplied index, and a presence flag. Class-like types read one
 * value per non-object field of that class; other types read a counted run of values.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.classdump.FieldInfo;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.model.ValueReader;
import com.zendeno.core.util.collections.map.ObjectIndex;

import java.io.IOException;
import java.util.ArrayList;

public class InstanceListResponse extends ProfilingData
{
	private ObjectIndex dataSource;
	private ArrayList instances;

	public InstanceListResponse(ObjectIndex dataSource)
	{
		this.dataSource = dataSource;
	}

	@Override
	public void readCustom(CustomDataInput in, int version) throws IOException 
	{
		super.readCustom(in, version);

		// Read only to keep the stream aligned; the value is not kept.
		in.readCompactLong();

		HeapValueType type = HeapValueType.fromCode(in.readInt());

		ClassData cd = (ClassData)dataSource.get(in.readCompactLong());

		// When false, instances stays null.
		if(in.readBoolean())
		{
			instances = new ArrayList();
			if(type == HeapValueType.CONCRETE_CLASS || type == HeapValueType.INSTANCE_OF_CLASS)
			{
				ArrayList fields;

				if(cd == null)
				{
					// A class the tree does not know has no fields to read.
					fields = new ArrayList();
				}
				else if(type == HeapValueType.CONCRETE_CLASS)
				{
					fields = cd.getStaticFields();
				}
				else
				{
					fields = cd.getAllInstanceFields();
				}

				for(FieldInfo field : (ArrayList<FieldInfo>)fields)
				{
					// Only fields that are not object-typed are read, in the order the class lists
					// them, so the stream must hold their values in that same order.
					if(!field.isObjectType())
					{
						instances.add(field.readValue(in));
					}
				}
			}
			else
			{
				int count = in.readInt();
				ValueReader.readValues(in, instances, type, count);
			}
		}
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

	public ArrayList getInstances()
	{
		return instances;
	}
}
