/*
 * Adds two booleans after the shared filter layout: whether the mode is
 * ADD_FILTERED_CLASSES_TO_CALLING_CLASS, and a trailing flag.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.classdump.DataFilter;

import java.io.IOException;

public class FilterRequest extends AbstractFilterRequest {
	private ClassFilterMode mode;
	private boolean trailingFlag;

	public FilterRequest(boolean enabled, ScopeType scopeType, ObjectScope objectScope, DataFilter filter,
	        boolean restrictToInstrumentation, ClassFilter classFilter, ClassFilterMode mode, boolean trailingFlag) {
		// No filter nodes are passed, so the inherited node count is always written as 0.
		super(enabled, scopeType, objectScope, filter, null, restrictToInstrumentation, classFilter);
		this.mode = mode;
		this.trailingFlag = trailingFlag;
	}

	@Override
	public void writeCustom(CustomDataOutput writer, int version) throws IOException {

		super.writeCustom(writer, version);

		// Every other mode, and a null mode, is written as false.
		writer.writeBoolean(mode == ClassFilterMode.ADD_FILTERED_CLASSES_TO_CALLING_CLASS);

		writer.writeBoolean( trailingFlag );

	}
}
