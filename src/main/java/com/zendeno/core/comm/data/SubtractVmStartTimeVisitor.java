package com.zendeno.core.comm.data;

import com.zendeno.core.model.ModelNode;
import com.zendeno.core.classdump.PayloadNode;
import com.zendeno.core.classdump.ProfilePayload;
import com.zendeno.core.util.ObjectVisitor;

import java.util.Iterator;
import java.util.List;

/**
 * Subtracts a fixed offset from each payload's times.
 */
class SubtractVmStartTimeVisitor extends ObjectVisitor
{
	final HotspotsData owner;
	final long offset;

	SubtractVmStartTimeVisitor(HotspotsData owner, long offset)
	{
		this.owner = owner;
		this.offset = offset;
	}

	public boolean applyTo(ModelNode node)
	{
		// Unlike the start offset visitor, every node must be a PayloadNode or the cast fails.
		List payloads = ((PayloadNode)node).getPayloads();

		for(Iterator iterator = payloads.iterator(); iterator.hasNext();)
		{
			ProfilePayload payload = (ProfilePayload)iterator.next();
			payload.substractVmStartTime(offset);
		}

		return true;
	}

	@Override
	public boolean preVisit(Object node)
	{
		return applyTo((ModelNode)node);
	}
}
