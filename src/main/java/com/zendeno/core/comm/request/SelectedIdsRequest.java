/*
 * Adds a name and a collection of int ids after ProfileRequest's fields, which it fills with
 * enabled set, no filter and no filter nodes.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class SelectedIdsRequest extends ProfileRequest {
	private String name;
	private Collection ids;

	public SelectedIdsRequest(ScopeType scopeType, Set threadIds, ThreadState state, String name, Collection ids) {
		super(true, scopeType, threadIds, null, null, state);
		this.name = name;
		this.ids = ids;
	}

	/**
	 * Replaces the ids sent by the next write; the new collection must hold Integers.
	 */
	public void setIds(Collection ids) {
		this.ids = ids;
	}

	@Override
	public void writeCustom(CustomDataOutput writer, int version) throws IOException {
		super.writeCustom(writer, version);
		writer.writeUTF(name);
		if(ids == null) {
			// A null collection writes count 0, the same as an empty one.
			writer.writeInt(0);
		} else {
			writer.writeInt(ids.size());
			for(Iterator i = ids.iterator(); i.hasNext();) {
				Integer callCenterId = (Integer) i.next();
				writer.writeInt(callCenterId.intValue());
			}
		}
	}

	@Override
	public void readCustom(CustomDataInput reader, int version) throws IOException {
		throw new UnsupportedOperationException();
	}
}
