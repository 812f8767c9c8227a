package com.zendeno.core.comm.request;

import com.zendeno.core.analysis.inspection.InspectionType;
import com.zendeno.core.classdump.WeakReference2;

/**
 * Request whose option is always fixed to WEAKLY_REFERENCED and which carries the weak reference
 * data.
 */
public class WeakReferenceRequest extends OptionRequest {
	private WeakReference2 data;

	public WeakReferenceRequest(int requestId, WeakReference2 data) {
		super(requestId, InspectionType.WEAKLY_REFERENCED);
		this.data = data;
	}

	public WeakReference2 getData() {
		return data;
	}
}
