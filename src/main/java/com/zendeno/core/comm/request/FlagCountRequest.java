/*
 * Writes the inherited flag, then a second flag and an int count, in that order; readCustom is
 * inherited from FlagRequest and throws.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomDataOutput;

import java.io.IOException;

public class FlagCountRequest extends FlagRequest {
	private boolean secondFlag;
	private int count;

	public FlagCountRequest(boolean flag, boolean secondFlag, int count) {
		super(flag);
		this.secondFlag = secondFlag;
		this.count = count;
	}

	@Override
	public void writeCustom(CustomDataOutput writer, int version) throws IOException {
		super.writeCustom(writer, version);
		writer.writeBoolean(secondFlag);
		writer.writeInt(count);
	}
}
