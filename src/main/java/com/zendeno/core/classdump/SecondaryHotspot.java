/*
 * A Hotspot child record that reads an extra int type before the base fields. Because
 * Hotspot.readFrom calls readBase on each child, this override sets the child's wire order as
 * type, descriptor id, count, then value.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.probe.DescriptorProvider;
import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.api.platform.structures.ProfilingValue;

import java.io.IOException;

public class SecondaryHotspot extends Hotspot {
	private int type;

	public SecondaryHotspot() {
	}

	public int getType() {
		return this.type;
	}

	@Override
	protected void readBase(CustomDataInput stream, DescriptorProvider descriptors)
			throws IOException {
		this.type = stream.readInt();
		super.readBase(stream, descriptors);
	}

	@Override
	public String toString() {
		return "SecondaryHotspot{type=" + this.type + "} " + super.toString();
	}

	@Override
	public int compareTo(Object o) {
		return super.compareValue((ProfilingValue) o);
	}
}
