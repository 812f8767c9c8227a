/*
 * Indexed inspection request that adds a heap value type; the request id, option and index go to
 * IndexedRequest.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.analysis.inspection.InspectionType;
import com.zendeno.core.classdump.HeapValueType;

public class TypeWithIndexRequest extends IndexedRequest {
	private HeapValueType type;

	public TypeWithIndexRequest(int requestId, InspectionType option, int index, HeapValueType type) {
		super(requestId, option, index);
		this.type = type;
	}

	public HeapValueType getType() {
		return type;
	}
}
