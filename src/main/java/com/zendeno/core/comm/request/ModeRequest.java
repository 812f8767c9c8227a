/*
 * Appends a mode boolean, a zero int and two further booleans to ProfileRequest's fields.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.classdump.DataFilter;

import java.io.IOException;
import java.util.Set;

public class ModeRequest extends ProfileRequest {
	private boolean enabled;
	private boolean flag;
	private ClassFilterMode mode;

	public ModeRequest(boolean enabled, ScopeType scopeType, Set threadIds, DataFilter filter,
	        ThreadState threadState, ClassFilterMode mode, boolean b, boolean flag) {
		super(enabled, scopeType, threadIds, filter, null, threadState);
		this.mode = mode;
		// This class's enabled field holds the constructor's b argument, separate from the enabled
		// value passed to ProfileRequest, and both are written.
		this.enabled = b;
		this.flag = flag;
	}

	@Override
	public void writeCustom(CustomDataOutput writer, int version) throws IOException {
		super.writeCustom(writer, version);
		// True only for ADD_FILTERED_CLASSES_TO_CALLING_CLASS.
		writer.writeBoolean(mode == ClassFilterMode.ADD_FILTERED_CLASSES_TO_CALLING_CLASS);
		writer.writeInt(0);
		writer.writeBoolean(enabled);
		writer.writeBoolean(flag);
	}
}
