/*
 * Extends the shared filter layout with a limit and an offset written after it.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.classdump.DataFilter;

import java.io.IOException;
import java.util.List;

public class PagedRequest extends AbstractFilterRequest {
	private int limit;
	private int offset;

	public PagedRequest(
			boolean enabled,
			ScopeType scopeType,
			ObjectScope objectScope,
			DataFilter filter,
			List items, 
			boolean restrictToInstrumentation,
			ClassFilter classFilter,
			int offset,
			int limit
	) {
		super(enabled, scopeType, objectScope, filter, items, restrictToInstrumentation, classFilter);
		this.limit = limit;
		this.offset = offset;
	}

	public PagedRequest(
			boolean enabled,
			ScopeType scopeType,
			ObjectScope objectScope,
			DataFilter filter,
			List items,
			boolean restrictToInstrumentation,
			ClassFilter classFilter,
			boolean useSampleLimit
	) {
		// Starts at offset 0, with a limit of 10000 when a sample limit is wanted and 0 otherwise.
		this(
				enabled,
				scopeType,
				objectScope,
				filter,
				items,
				restrictToInstrumentation,
				classFilter,
				0,
				useSampleLimit ? 10000 : 0);
	}

	@Override
	public void writeCustom(CustomDataOutput writer, int version) throws IOException {

		super.writeCustom(writer, version);

		// limit /offset
		writer.writeInt(limit);
		// The limit goes out before the offset, the reverse of the constructor's parameter order,
		// so offset 20 with limit 50 writes 50 then 20.
		writer.writeInt(offset);
	}
}
