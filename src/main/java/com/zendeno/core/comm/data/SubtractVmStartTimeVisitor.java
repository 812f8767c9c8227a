/*
 * Tree visitor that subtracts a fixed offset from each payload of every node through
 * subtractVmStartTime.
 */
package com.zendeno.core.comm.data;

import com.zendeno.core.classdump.DumpItem;
import com.zendeno.core.classdump.PayloadNode;
import com.zendeno.core.classdump.ProfilePayload;
import com.zendeno.core.util.TreeVisitor;

import java.util.Iterator;
import java.util.List;

class SubtractVmStartTimeVisitor extends TreeVisitor
{
	final HotspotsData owner;
	final long offset;

	SubtractVmStartTimeVisitor(HotspotsData owner, long offset)
	{
		this.owner = owner;
		this.offset = offset;
	}

	public boolean applyTo(DumpItem node)
	{
		// Unlike SetStartOffsetVisitor, this casts every node to PayloadNode without a check. The
		// tree must hold only such nodes, or a ClassCastException ends the walk.
		List payloads = ((PayloadNode)node).getPayloads();

		for(Iterator iterator = payloads.iterator(); iterator.hasNext();)
		{
			ProfilePayload payload = (ProfilePayload)iterator.next();
			payload.subtractVmStartTime(offset);
		}

		return true;
	}

	@Override
	public boolean preVisit(Object node)
	{
		return applyTo((DumpItem)node);
	}
}
