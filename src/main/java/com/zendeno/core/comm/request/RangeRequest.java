/*
 * Sends an enabled flag and, only when it is true, the first and last bounds as ints, so a
 * disabled range is a single boolean on the wire. Reading is unsupported.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;

import java.io.IOException;

public class RangeRequest implements CustomSerializable {
	private boolean enabled;
	private int first;
	private int last;

	public RangeRequest(boolean enabled, int first, int last) {
		this.enabled = enabled;
		this.first = first;
		this.last = last;
	}

	public void readCustom(CustomDataInput reader, int version) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void writeCustom(CustomDataOutput writer, int version) throws IOException {
		writer.writeBoolean(enabled);
		if(enabled) {
			writer.writeInt(first);
			writer.writeInt(last);
		}
	}
}
