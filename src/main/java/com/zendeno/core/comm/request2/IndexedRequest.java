package com.zendeno.core.comm.request2;

import com.zendeno.core.analysis.inspection.InspectionType;

/**
 * Option request that also carries an index.
 */
public class IndexedRequest extends OptionRequest {
	private int index;

	public IndexedRequest(int requestId, InspectionType option, int index) {
		super(requestId, option);
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
