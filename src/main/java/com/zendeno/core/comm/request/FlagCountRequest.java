package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomDataOutput;

import java.io.IOException;

/**
 * Writes the parent flag, then the second flag, then the count.
 */
public class FlagCountRequest extends FlagRequest {
	private boolean b;
	private int count;

	public FlagCountRequest(boolean b1, boolean b2, int count) {
		super(b1);
		this.b = b2;
		this.count = count;
	}

	@Override
	public void writeCustom(CustomDataOutput writer, int version) throws IOException {
		super.writeCustom(writer, version);
		writer.writeBoolean(b);
		writer.writeInt(count);
	}
}
