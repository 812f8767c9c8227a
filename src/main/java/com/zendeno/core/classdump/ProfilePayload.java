/*
 * Extends BasePayload, which holds a type, descriptor, count and timed values, with stream IO,
 * grouping by type, and add and subtract that combine both times and counts. readFrom reads
 * exactly the fields writeTo writes, in the same order, and rebuilds the descriptor from the
 * written id and description.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.payload.BasePayload;
import com.zendeno.api.platform.structures.Payload;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProfilePayload extends BasePayload implements
		Payload, PayloadItem {
	public static Map groupByType(List payloadNodes) {
		HashMap payloadsByType = new HashMap();
		Iterator payloads = payloadNodes.iterator();

		while (payloads.hasNext()) {
			ProfilePayload p = (ProfilePayload) payloads.next();
			// Each grouped list keeps input order, but the HashMap itself has no defined key
			// order.
			Integer typeId = p.getType();
			List payloadsWithType = (List) payloadsByType.get(typeId);
			if (payloadsWithType == null) {
				payloadsWithType = new LinkedList();
				payloadsByType.put(typeId, payloadsWithType);
			}

			payloadsWithType.add(p);
		}

		return payloadsByType;
	}

	public ProfilePayload() {
	}

	public ProfilePayload(int type, Descriptor descriptor) {
		this(type, descriptor, 0L, 1, 0);
	}

	public ProfilePayload(int type, Descriptor descriptor, long runnableMicros,
			int count, int start) {
		super(type, descriptor, runnableMicros, count, start);
	}

	public void readFrom(DataInput dataInput, int version) throws IOException {
		this.type = dataInput.readInt();
		int id = dataInput.readInt();
		// A new Descriptor is built from the id and text instead of being looked up.
		this.descriptor = new Descriptor(id, dataInput.readUTF());
		this.count = dataInput.readInt();
		// The four longs arrive in the order writeTo writes the runnable, waiting, blocked and
		// net-io micros, and they land in data slots 2 to 5.
		this.data[2] = dataInput.readLong();
		this.data[3] = dataInput.readLong();
		this.data[4] = dataInput.readLong();
		this.data[5] = dataInput.readLong();
	}

	public void writeTo(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(this.getType());
		dataOutput
				.writeInt(this.getDescriptor() != null ? this.getDescriptor()
						.getId() : 0);
		dataOutput.writeUTF(this.getDescription());
		dataOutput.writeInt(this.getCount());
		dataOutput.writeLong(this.getRunnableMicro());
		dataOutput.writeLong(this.getWaitingMicro());
		dataOutput.writeLong(this.getBlockedMicro());
		dataOutput.writeLong(this.getNetioMicro());
	}

	public void add(ProfilePayload payload) {
		this.addTime(payload, 1.0D);
		// Times are added through addTime with a factor of 1.0, and the counts are summed
		// directly.
		this.count += payload.getCount();
	}

	public void subtract(ProfilePayload payload) {
		this.subtractTime(payload);
		this.count -= payload.getCount();
	}
}
