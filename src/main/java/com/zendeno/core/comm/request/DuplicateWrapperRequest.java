/*
 * Inspection request fixed to the duplicate primitive wrappers option and carrying a primitive
 * type; reading or writing it throws, as in OptionRequest.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.analysis.inspection.InspectionType;
import com.zendeno.core.classdump.PrimitiveType;

public class DuplicateWrapperRequest extends OptionRequest {
	private PrimitiveType data;

	public DuplicateWrapperRequest(int requestId, PrimitiveType data) {
		super(requestId, InspectionType.DUPLICATE_PRIMITIVE_WRAPPERS);
		this.data = data;
	}

	public PrimitiveType getData() {
		return data;
	}
}
