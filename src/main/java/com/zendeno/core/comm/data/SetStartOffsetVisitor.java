/*
 * Tree visitor that calls normalizeTimes with a fixed index on every PayloadNode it meets and
 * skips other nodes.
 */
package com.zendeno.core.comm.data;

import com.zendeno.core.classdump.DumpItem;
import com.zendeno.core.classdump.PayloadNode;
import com.zendeno.core.util.TreeVisitor;

class SetStartOffsetVisitor extends TreeVisitor
{
	final HotspotsData owner;
	final int index;

	SetStartOffsetVisitor(HotspotsData owner, int index)
	{
		this.owner = owner;
		this.index = index;
	}

	public boolean applyTo(DumpItem node)
	{
		if((node instanceof PayloadNode))
		{
			((PayloadNode)node).normalizeTimes(index);
		}

		// Every visited node must be a DumpItem, or preVisit throws ClassCastException; the result
		// is true for all of them.
		return true;
	}

	@Override
	public boolean preVisit(Object node)
	{
		return applyTo((DumpItem)node);
	}
}
