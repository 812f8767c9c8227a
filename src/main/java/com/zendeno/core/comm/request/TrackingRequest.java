/*
 * Fills its base class's payload hook with a UTF name, a flag and then the tracking info's own
 * encoding; trackingInfo must be non-null because its write is called directly. Reading is
 * unsupported.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;

import java.io.IOException;

public class TrackingRequest extends BufferedRequest {
	private String name;
	private TrackingInfo trackingInfo;
	private boolean flag;

	public TrackingRequest(String name, TrackingInfo trackingInfo, boolean flag) {
		this.name = name;
		this.trackingInfo = trackingInfo;
		this.flag = flag;
	}

	@Override
	public void readCustom(CustomDataInput reader, int version) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void writePayload(CustomDataOutput writer) throws IOException {
		writer.writeUTF(name);
		writer.writeBoolean(flag);
		trackingInfo.write(writer);
	}
}
