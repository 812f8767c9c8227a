/*
 * Fills its base class's payload hook with a UTF string and two booleans, written in that order.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomDataOutput;

import java.io.IOException;

public class StringFlagsRequest extends BufferedRequest {
	private String text;
	private boolean firstFlag;
	private boolean secondFlag;

	public StringFlagsRequest(String text, boolean firstFlag, boolean secondFlag) {
		this.text = text;
		this.firstFlag = firstFlag;
		this.secondFlag = secondFlag;
	}

	@Override
	protected void writePayload(CustomDataOutput writer) throws IOException {
		writer.writeUTF(text);
		writer.writeBoolean(firstFlag);
		writer.writeBoolean(secondFlag);
	}
}
