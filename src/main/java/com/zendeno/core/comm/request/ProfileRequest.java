/*
 * Serializes the base profiling request whose layout the class comment gives; CountedRequest,
 * ModeRequest and SelectedIdsRequest call writeCustom first and append their own fields. The scope
 * type and thread state must be non-null because their ids are written unconditionally, and
 * reading is unsupported.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.classdump.DataFilter;
import com.zendeno.core.classdump.FilterNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Base wire layout: enabled, scope id, thread ids, filter, filter nodes, limit, and thread state
 * id.
 */
public class ProfileRequest implements CustomSerializable {
	private boolean enabled;
	private ScopeType type;
	/**
	 * Elements must be Longs; a null set is sent as count 0, while an empty set is sent as the
	 * single id described below.
	 */
	private Set threadIds;
	private DataFilter filter;

	private ThreadState threadState;
	private List items;
	/**
	 * Stays 0 unless a subclass sets it, as CountedRequest's limit constructor does.
	 */
	protected int limit;

	public ProfileRequest(
			boolean enabled,
			ScopeType scopeType,
			Set threadIds,
			DataFilter filter,
			List items,
			ThreadState threadState) {
		this.enabled = enabled;
		this.type = scopeType;
		this.threadIds = threadIds;
		this.filter = filter;
		this.items = items;
		this.threadState = threadState;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void readCustom(CustomDataInput reader, int version) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void writeCustom(CustomDataOutput writer, int version) throws IOException {
		writer.writeBoolean(enabled);
		writer.writeInt(type.getId());
		if(threadIds == null) {
			writer.writeShort(0);
		} else if(threadIds.isEmpty()) {
			// A count of 0 means all threads, so no thread is sent as the one id that names none.
			writer.writeShort(1);
			writer.writeId(0);
		} else {
			writer.writeShort((short) threadIds.size());
			for(Iterator i = threadIds.iterator(); i.hasNext();) {
				Long threadId = (Long) i.next();
				writer.writeId(threadId.longValue());
			}
		}
		if(filter == null) {
			writer.writeByte((byte)0);
		} else {
			filter.write(writer);
		}
		if(items == null) {
			writer.writeShort(0);
		} else {
			// Each element must be a FilterNode, and null and empty lists both give a count of 0.
			writer.writeShort(items.size());
			for(Iterator i = items.iterator(); i.hasNext();) {
				FilterNode callCenterNode = (FilterNode) i.next();
				callCenterNode.write(writer);
			}
		}
		writer.writeInt(limit);
		writer.writeInt(threadState.getId());
	}
}
