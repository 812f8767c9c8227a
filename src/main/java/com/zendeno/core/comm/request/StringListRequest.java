/*
 * Writes the inherited flag, then an int count and each string as UTF. The list must be non-null
 * and hold only Strings, since size and the casts are applied directly.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomDataOutput;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class StringListRequest extends FlagRequest {
	private List strings;

	public StringListRequest(boolean flag, List strings) {
		super(flag);
		this.strings = strings;
	}

	@Override
	public void writeCustom(CustomDataOutput writer, int version) throws IOException {
		super.writeCustom(writer, version);
		writer.writeInt(strings.size());
		for (Iterator iterator = strings.iterator(); iterator.hasNext();) {
			String string = (String) iterator.next();
			writer.writeUTF(string);
		}
	}
}
