package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.agent.util.DataReader;
import com.zendeno.agent.util.DataWriter;

import java.io.IOException;

/**
 * The whole payload is a single int. Reading is unsupported.
 */
public class IntRequest implements CustomSerializable {
	private int i;

	public IntRequest(int i) {
		this.i = i;
	}

	public void readCustom(DataReader reader, int version) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void writeCustom(DataWriter writer, int version) throws IOException {
		writer.writeInt(i);
	}
}
