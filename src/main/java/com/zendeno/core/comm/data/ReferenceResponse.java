package com.zendeno.core.comm.data;

import java.util.ArrayList;

/**
 * Reference entries computed locally from a heap snapshot.
 */
public class ReferenceResponse extends ListBackedResponse
{
	public ReferenceResponse(ArrayList entries)
	{
		// The list comes from a local snapshot, not from the agent.
		super(entries);
	}
}
