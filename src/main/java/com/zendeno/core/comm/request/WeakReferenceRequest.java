/*
 * Inspection request fixed to the weakly referenced option and carrying a weak reference type;
 * reading or writing it throws, as in OptionRequest.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.analysis.inspection.InspectionType;
import com.zendeno.core.classdump.WeakReferenceType;

public class WeakReferenceRequest extends OptionRequest {
	private WeakReferenceType data;

	public WeakReferenceRequest(int requestId, WeakReferenceType data) {
		super(requestId, InspectionType.WEAKLY_REFERENCED);
		this.data = data;
	}

	public WeakReferenceType getData() {
		return data;
	}
}
