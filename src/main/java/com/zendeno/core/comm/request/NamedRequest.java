/*
 * Inspection request that adds a name to the option the caller chooses.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.analysis.inspection.InspectionType;

import java.io.IOException;

public class NamedRequest extends OptionRequest {
	private String name;

	public NamedRequest(int requestId, InspectionType option, String name) {
		super(requestId, option);
		this.name = name;
	}

	/**
	 * Reading from or writing to a stream always throws UnsupportedOperationException, just as the
	 * inherited OptionRequest methods do.
	 */
	@Override
	public void readCustom(CustomDataInput readStream, int protocolVersion) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeCustom(CustomDataOutput writeStream, int protocolVersion) throws IOException {
		throw new UnsupportedOperationException();
	}

	public String getName() {
		return name;
	}
}
