package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomDataOutput;

import java.io.IOException;

/**
 * Writes one string followed by two flags, in that fixed order.
 */
public class StringFlagsRequest extends BufferedRequest {
	private String s;
	private boolean b1;
	private boolean b2;

	public StringFlagsRequest(String s, boolean b1, boolean b2) {
		this.s = s;
		this.b1 = b1;
		this.b2 = b2;
	}

	@Override
	protected void writePayload(CustomDataOutput writer) throws IOException {
		writer.writeUTF(s);
		writer.writeBoolean(b1);
		writer.writeBoolean(b2);
	}
}
