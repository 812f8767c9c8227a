/*
 * Holds one profiling record read from an agent stream: a probe descriptor resolved by id, a count
 * and a value, plus an optional list of SecondaryHotspot children read in the same call. readFrom
 * reads the base fields first, then reads children while a boolean flag is true, with each child
 * going through its own overridden readBase. compareTo orders by value, largest first.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.DescriptorProvider;
import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.agent.AgentConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Hotspot implements CustomSerializable, ProfilingValue {
	private HotspotInfo parent;
	private Descriptor descriptor;
	private int count;
	private long value;
	private List children;

	public Hotspot() {
	}

	public void readCustom(CustomDataInput stream, int version) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void readFrom(CustomDataInput stream, DescriptorProvider descriptors) throws IOException {
		this.readBase(stream, descriptors);

		// Each child is preceded by a true flag, and a false flag ends the list. The list is
		// created lazily, so a hotspot without children keeps null here.
		while (stream.readBoolean()) {
			if (this.children == null) {
				this.children = new ArrayList();
			}

			SecondaryHotspot child = new SecondaryHotspot();
			child.readBase(stream, descriptors);
			this.children.add(child);
		}

	}

	protected void readBase(CustomDataInput stream, DescriptorProvider descriptors)
			throws IOException {
		// Field order on the wire is descriptor id, count, then value, and the id is resolved
		// through the provider at read time.
		this.descriptor = descriptors.getDescriptor(stream.readInt());
		this.count = stream.readInt();
		this.value = stream.readLong();
	}

	public void writeCustom(CustomDataOutput out, int version)
			throws IOException {
		throw new UnsupportedOperationException();
	}

	public HotspotInfo getParent() {
		return this.parent;
	}

	public void setParent(HotspotInfo parent) {
		this.parent = parent;
	}

	public Descriptor getProbeDescriptor() {
		return this.descriptor;
	}

	public Integer getId() {
		return Integer.valueOf(this.descriptor.getId());
	}

	public List getChildren() {
		// Callers get an empty immutable list rather than null when no children were read.
		return this.children == null ? Collections.emptyList() : this.children;
	}

	/**
	 * The connection must be an AgentConnection, or the cast fails.
	 */
	public com.zendeno.api.platform.descriptors.Descriptor getDescriptor(
			Connection connection) {
		return ((AgentConnection) connection).getDescriptorById(this.descriptor
				.getId());
	}

	public short getLineNumber() {
		return 0;
	}

	public long getValue() {
		return this.getRawValue();
	}

	public int getCount() {
		return this.count;
	}

	public long getRawValue() {
		return this.value;
	}

	@Override
	public String toString() {
		return this.descriptor + ": " + this.value + ", " + this.count;
	}

	public int compareValue(ProfilingValue pv) {
		long v2 = pv.getValue();
		// The result is reversed so sorting puts larger values first: a value of 10 compared with
		// 4 gives -1, which places this one first.
		return this.getValue() < v2 ? 1 : (this.getValue() > v2 ? -1 : 0);
	}

	public int compareTo(Object o) {
		return this.compareValue((ProfilingValue) o);
	}
}
