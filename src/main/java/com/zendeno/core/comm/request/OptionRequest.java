/*
 * Base for inspection requests: it passes the request id to BaseRequest and keeps the inspection
 * type, which subclasses either fix or take as an argument.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.analysis.inspection.InspectionType;
import com.zendeno.core.comm.message.BaseRequest;

import java.io.IOException;

public class OptionRequest extends BaseRequest {
	private InspectionType option;

	public OptionRequest(int requestId, InspectionType option) {
		super(requestId);
		this.option = option;
	}

	/**
	 * Custom serialization is supported in neither direction: each call throws
	 * UnsupportedOperationException, and any subclass that does not override these methods
	 * inherits that.
	 */
	@Override
	public void readCustom(CustomDataInput readStream, int protocolVersion) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeCustom(CustomDataOutput writeStream, int protocolVersion) throws IOException {
		throw new UnsupportedOperationException();
	}

	public InspectionType getOption() {
		return option;
	}
}
