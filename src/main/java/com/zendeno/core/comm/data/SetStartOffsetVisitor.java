package com.zendeno.core.comm.data;

import com.zendeno.core.model.ModelNode;
import com.zendeno.core.classdump.PayloadNode;
import com.zendeno.core.util.ObjectVisitor;

/**
 * Normalises times on payload nodes using the index read from the stream; other nodes are skipped.
 */
class SetStartOffsetVisitor extends ObjectVisitor
{
	final HotspotsData owner;
	final int index;

	SetStartOffsetVisitor(HotspotsData owner, int index)
	{
		this.owner = owner;
		this.index = index;
	}

	public boolean applyTo(ModelNode node)
	{
		if((node instanceof PayloadNode))
		{
			((PayloadNode)node).normalizeTimes(index);
		}

		// Returning true keeps the traversal going into child nodes.
		return true;
	}

	@Override
	public boolean preVisit(Object node)
	{
		return applyTo((ModelNode)node);
	}
}
