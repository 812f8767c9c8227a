/*
 * Inspection request that pairs a caller-chosen option with a heap value type; reading or writing
 * it throws, as in OptionRequest.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.analysis.inspection.InspectionType;
import com.zendeno.core.classdump.HeapValueType;

public class TypeRequest extends OptionRequest {
	private HeapValueType type;

	public TypeRequest(int requestId, InspectionType option, HeapValueType type) {
		super(requestId, option);
		this.type = type;
	}

	public HeapValueType getType() {
		return type;
	}
}
