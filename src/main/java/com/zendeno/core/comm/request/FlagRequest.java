/*
 * Write-only request holding one boolean. Subclasses such as StringListRequest and
 * FlagCountRequest call writeCustom first so the flag leads their data, and readCustom always
 * throws UnsupportedOperationException.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;

import java.io.IOException;

public class FlagRequest implements CustomSerializable {
	private boolean flag;

	public FlagRequest(boolean flag) {
		this.flag = flag;
	}

	public void readCustom(CustomDataInput reader, int version) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void writeCustom(CustomDataOutput writer, int version) throws IOException {
		writer.writeBoolean(flag);
	}
}
