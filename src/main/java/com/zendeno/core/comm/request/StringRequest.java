/*
 * Write-only request carrying a single string sent with writeUTF; readCustom throws
 * UnsupportedOperationException.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;

import java.io.IOException;

public class StringRequest implements CustomSerializable {
	private String action;

	public StringRequest(String action) {
		this.action = action;
	}

	public void readCustom(CustomDataInput reader, int version) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void writeCustom(CustomDataOutput writer, int version) throws IOException {
		writer.writeUTF(action);
	}
}
