/*
 * Extends NodeStats with payload entries and a list of int ids, both kept in one lazily created
 * PayloadData. Data arrives either from an agent stream through readFrom, as flagged lists of ids,
 * payloads, deferred payloads and descriptor texts, or through the count-prefixed format shared by
 * readFields and writeFields. accumulate and subtract merge the other node's ids and combine
 * payloads keyed by description and type. normalizeTimes scales payload times per type against
 * this node's time.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.comm.internal.AgentConnection;
import com.zendeno.core.heapquery.MutableLong;
import com.zendeno.core.util.collections.list.IntArrayList;
import com.zendeno.core.util.collections.map.HistoryStore;
import com.zendeno.core.util.collections.map.HistoryStoreImpl;
import com.zendeno.core.util.collections.map.IntMapIterator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PayloadNode extends NodeStats {

	/**
	 * Stays null until ids or payloads are read, merged or set.
	 */
	private PayloadData data;

	public PayloadNode(TreeNode owner) {
		super(owner);
	}

	protected PayloadNode(TreeNode owner, long time, int count) {
		super(owner, time, count);
	}

	public List getPayloads() {
		// Returns the stored list itself when present, so changes made by callers change this
		// node; without data, an immutable empty list is returned.
		List list = this.data == null ? null : data.payloads;
		if (list == null) {
			return Collections.emptyList();
		}
		return list;
	}

	public IntArrayList getIds() {
		// Unlike getPayloads, this returns null when there are no ids.
		return this.data == null ? null : this.data.ids;
	}

	protected void setData(PayloadData data) {
		this.data = data;
	}

	/**
	 * Scales the payload times of each type down so that their sum does not
	 * exceed the time of this node.
	 */
	public void normalizeTimes(int state) {
		List payloads = this.getPayloads();
		if (payloads != null && payloads.size() > 0) {
			// The first pass sums getTime(state) per payload type, with one MutableLong per type.
			HistoryStore valuesByType = new HistoryStoreImpl();
			Iterator it = payloads.iterator();
			MutableLong total;
			while (it.hasNext()) {
				ProfilePayload payload = (ProfilePayload) it
						.next();
				total = (MutableLong) valuesByType
						.get(payload
								.getType());
				if (total == null) {
					total = new MutableLong(0L);
					valuesByType
							.put(
									payload
											.getType(),
									total);
				}
				total.value += payload.getTime(state);
			}

			IntMapIterator valuesByTypeIterator = valuesByType
					.iterator();

			while (valuesByTypeIterator.hasNext()) {
				valuesByTypeIterator.advance();
				// Only types whose sum exceeds this node's time are scaled. Example: node time 100
				// and type-1 payloads of 80 and 70 give a sum of 150, a factor of 100/150 ≈ 0.667,
				// and each type-1 payload gets multiplyTime(0.667).
				if (((MutableLong) valuesByTypeIterator
						.value()).value > this
						.getTime()) {
					double factor = (double) this
							.getTime()
							/ (double) ((MutableLong) valuesByTypeIterator
									.value()).value;
					Iterator payloadIt = payloads.iterator();

					while (payloadIt.hasNext()) {
						ProfilePayload payload = (ProfilePayload) payloadIt
								.next();
						if (payload.getType() == valuesByTypeIterator
								.key()) {
							payload.multiplyTime(factor);
						}
					}
				}
			}
		}

	}

	@Override
	public void readFrom(CustomDataInput in, AgentConnection connection)
			throws IOException {
		super.readFrom(in, connection);

		ProfilePayload payload;
		// Each true flag is followed by one int id: the loop body creates the holder before the
		// update clause reads and appends the id, so on the first id the list already exists.
		for (; in.readBoolean(); this.data.ids.add(in.readInt())) {
			if (this.data == null) {
				this.data = new PayloadData();
				this.data.ids = new IntArrayList();
			}
		}

		// The second flagged list holds payloads, each read with a limit of Integer.MAX_VALUE and
		// appended in stream order.
		while (in.readBoolean()) {
			payload = new ProfilePayload();
			payload.read(in, connection, Integer.MAX_VALUE);
			if (this.data == null) {
				this.data = new PayloadData();
			}

			if (this.data.payloads == null) {
				this.data.payloads = new ArrayList();
			}

			this.data.payloads.add(payload);
		}

		// The third flagged list uses the same payload format, but each payload is marked deferred
		// before it joins the same payloads list.
		while (in.readBoolean()) {
			payload = new ProfilePayload();
			payload.read(in, connection, Integer.MAX_VALUE);
			payload.setDeferred();
			if (this.data == null) {
				this.data = new PayloadData();
			}

			if (this.data.payloads == null) {
				this.data.payloads = new ArrayList();
			}

			this.data.payloads.add(payload);
		}

		// The last flagged list carries descriptor texts, and each one is set on the connection's
		// descriptor for that id.
		while (in.readBoolean()) {
			int id = in.readInt();
			String text = in.readUTF();
			connection.getDescriptor(id).setText(text);
		}

	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(super.toString());
		if (this.getPayloads().size() > 0) {
			result.append("\n   payload:");
			Iterator i = this.getPayloads().iterator();

			while (i.hasNext()) {
				result.append("\n");
				ProfilePayload p = (ProfilePayload) i.next();
				result.append("      ");
				result.append(p);
			}
		}

		return result.toString();
	}

	@Override
	public void subtract(NodeStats other) {
		super.subtract(other);
		// Other's payloads are matched to this node's by description and type. An unmatched one
		// gets a fresh entry whose count starts at 1 and whose time starts at 0, so subtracting a
		// count of 3 leaves -2.
		if (other instanceof PayloadNode) {
			PayloadNode pn = (PayloadNode) other;
			this.mergeIds(pn);
			if (pn.getPayloads().size() > 0) {
				// The map and the rebuilt list mean that afterwards this node's payloads appear in
				// comparator order.
				TreeMap tmp = this.buildPayloadMap();
				Iterator i = pn.getPayloads().iterator();

				while (i.hasNext()) {
					ProfilePayload p = (ProfilePayload) i.next();
					ProfilePayload n = getOrCreateEntry(
							tmp, p);
					n.subtract(p);
				}

				this.setPayloads(new ArrayList(tmp.values()));
			}
		}

	}

	@Override
	public void accumulate(NodeStats other) {
		super.accumulate(other);
		if (other instanceof PayloadNode) {
			PayloadNode pn = (PayloadNode) other;
			this.mergeIds(pn);
			if (pn.getPayloads().size() > 0) {
				// A fresh entry starts with count 1, so accumulating a count of 3 into it gives 4.
				TreeMap tmp = this.buildPayloadMap();
				Iterator i = pn.getPayloads().iterator();

				while (i.hasNext()) {
					ProfilePayload p = (ProfilePayload) i.next();
					ProfilePayload n = getOrCreateEntry(
							tmp, p);
					n.add(p);
				}

				this.setPayloads(new ArrayList(tmp.values()));
			}
		}

	}

	/**
	 * Keys and values are the same object, so the lookup returns the node's own payload that
	 * compares equal under PayloadComparator.
	 */
	private static ProfilePayload getOrCreateEntry(Map tmp,
			ProfilePayload p) {
		ProfilePayload n = (ProfilePayload) tmp.get(p);
		if (n == null) {
			n = new ProfilePayload(p.getType(), p.getDescriptor());
			tmp.put(n, n);
		}

		return n;
	}

	private TreeMap buildPayloadMap() {
		TreeMap tmp = new TreeMap(new PayloadComparator(this));
		Iterator i = this.getPayloads().iterator();

		while (i.hasNext()) {
			ProfilePayload p = (ProfilePayload) i.next();
			// When two of this node's payloads compare equal, the value from the later one
			// replaces the earlier, so only one survives the rebuild.
			tmp.put(p, p);
		}

		return tmp;
	}

	/**
	 * Both subtract and accumulate add the other node's ids through addAll, without any sign
	 * handling.
	 */
	private void mergeIds(PayloadNode pn) {
		if (pn.getIds() != null) {
			if (this.data == null) {
				this.data = new PayloadData();
			}

			if (this.data.ids == null) {
				this.data.ids = new IntArrayList();
			}

			this.data.ids.addAll(pn.getIds());
		}

	}

	public void setPayloads(List newPayloads) {
		if (this.data == null) {
			this.data = new PayloadData();
		}

		this.data.payloads = newPayloads;
	}

	@Override
	public void readFields(DataInput dataInput, int version)
			throws IOException {
		super.readFields(dataInput, version);

		int length;
		int i;
		// The format mirrors writeFields: an id count followed by the ids, then a payload count
		// followed by the payloads. A count of 0 leaves that part null.
		length = dataInput.readInt();
		if (length > 0) {
			this.data = new PayloadData();
			this.data.ids = new IntArrayList();

			for (i = 0; i < length; ++i) {
				this.data.ids.add(dataInput.readInt());
			}
		}

		length = dataInput.readInt();
		if (length > 0) {
			if (this.data == null) {
				this.data = new PayloadData();
			}

			this.data.payloads = new ArrayList();

			for (i = 0; i < length; ++i) {
				ProfilePayload payload = new ProfilePayload();
				payload.readFrom(dataInput, version);
				this.data.payloads.add(payload);
			}
		}

	}

	@Override
	public void writeFields(DataOutput dataOutput) throws IOException {
		super.writeFields(dataOutput);
		// Without data, two zero counts are still written so that readFields stays aligned.
		if (this.data == null) {
			dataOutput.writeInt(0);
			dataOutput.writeInt(0);
		} else {
			if (this.data.ids == null) {
				dataOutput.writeInt(0);
			} else {
				dataOutput.writeInt(this.data.ids.size());

				for (int it = 0; it < this.data.ids.size(); ++it) {
					dataOutput.writeInt(this.data.ids.get(it));
				}
			}

			// getPayloads gives an empty list when payloads is null, so a count of zero is written
			// then.
			dataOutput.writeInt(this.getPayloads().size());
			Iterator payloadIt = this.getPayloads().iterator();

			while (payloadIt.hasNext()) {
				ProfilePayload p = (ProfilePayload) payloadIt.next();
				p.writeTo(dataOutput);
			}
		}

	}
}
