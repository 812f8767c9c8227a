/*
 * Write-only request whose whole payload is a single int written with writeInt; readCustom throws
 * UnsupportedOperationException, so the value is only ever sent, never read back.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;

import java.io.IOException;

public class IntRequest implements CustomSerializable {
	private int value;

	public IntRequest(int value) {
		this.value = value;
	}

	public void readCustom(CustomDataInput reader, int version) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void writeCustom(CustomDataOutput writer, int version) throws IOException {
		writer.writeInt(value);
	}
}
