package com.zendeno.core.comm.request;

import com.zendeno.core.analysis.inspection.InspectionType;

/**
 * Option request for one index; nothing reads the index yet.
 */
public class IndexedRequest extends OptionRequest {
	public IndexedRequest(int requestId, InspectionType option, int index) {
		super(requestId, option);
	}
}
