/*
 * Sends the inherited flag, then a count and each selected site's id, and writes a null set as
 * count 0; EnumSet iterates in declaration order, so {THREAD_START, EXECUTOR} goes out as ids 2
 * then 1.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomDataOutput;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Iterator;

public class AsyncSitesRequest extends FlaggedRequest {
	private EnumSet flags;

	public AsyncSitesRequest(boolean flag, EnumSet flags) {
		super(flag);
		this.flags = flags;
	}

	@Override
	public void writeCustom(CustomDataOutput writer, int version) throws IOException {
		super.writeCustom(writer, version);
		if(flags == null) {
			writer.writeInt(0);
		} else {
			writer.writeInt(flags.size());
			for (Iterator iterator = flags.iterator(); iterator.hasNext();) {
				AsyncSite asyncSite = (AsyncSite) iterator.next();
				writer.writeInt(asyncSite.getId());
			}
		}
	}
}
