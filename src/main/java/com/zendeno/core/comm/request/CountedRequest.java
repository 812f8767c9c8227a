/*
 * Extends the profile request layout by writing a count and then a zero int after ProfileRequest's
 * fields.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.classdump.DataFilter;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class CountedRequest extends ProfileRequest {
	private int count = 0;

	public CountedRequest(
			ScopeType scopeType,
			Set threadIds,
			DataFilter filter,
			List items, 
			ThreadState state, 
			boolean useSampleLimit
	) {
		// A sample limit means a count of 10000, otherwise the count is 0.
		this(scopeType, threadIds, filter, items, state, useSampleLimit ? 10000 : 0);
	}

	public CountedRequest(
			ScopeType scopeType,
			Set threadIds,
			DataFilter filter,
			List items, 
			ThreadState threadState, 
			int count
	) {
		super(true, scopeType, threadIds, filter, items, threadState);
		this.count = count;
	}

	public CountedRequest(ScopeType scopeType, int limit) {
		super(true, scopeType, null, null, null, ThreadState.ALL);
		// Sets the inherited limit rather than count, so count goes out as 0 and this limit is
		// written earlier, among ProfileRequest's fields.
		this.limit = limit;
	}

	@Override
	public void writeCustom(CustomDataOutput writer, int version) throws IOException {
		super.writeCustom(writer, version);
		writer.writeInt(count);
		writer.writeInt(0);
	}

}
