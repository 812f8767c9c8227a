/*
 * Serializes a filter request for sending: the enabled flag, the scope and object-scope ids, the
 * data filter, the filter nodes, a restriction flag, then the class filter's classes and name.
 * Subclasses such as FilterRequest and PagedRequest call this writeCustom first and append their
 * own fields, so this field order is the prefix they all share. Reading is not supported, so
 * requests of this type are only written.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.classdump.DataFilter;
import com.zendeno.core.classdump.FilterNode;
import com.zendeno.core.classdump.HeapItemClass;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractFilterRequest implements CustomSerializable {
	private boolean enabled;
	private ScopeType scopeType;
	private ObjectScope objectScope;
	private DataFilter filter;
	/**
	 * Package-visible list whose elements are cast to FilterNode when written, so any other
	 * element type fails with ClassCastException.
	 */
	List items;

	private boolean flag;
	private ClassFilter classFilter;

	public AbstractFilterRequest(
			boolean enabled,
			ScopeType scopeType,
			ObjectScope objectScope,
			DataFilter filter,
			List items,
			boolean restrictToInstrumentation,
			ClassFilter classFilter
			) {
		this.enabled = enabled;
		this.scopeType = scopeType;
		this.objectScope = objectScope;
		this.filter = filter;
		this.items = items;
		this.flag = restrictToInstrumentation;
		this.classFilter = classFilter;
	}

	public void readCustom(CustomDataInput reader, int version) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void writeCustom(CustomDataOutput writer, int version) throws IOException {

		// enabled
		writer.writeBoolean(enabled);

		// scopeType
		writer.writeInt(scopeType.getId());
		
		// objectScope
		writer.writeInt(objectScope.getId());

		// filter
		if(filter == null) {
			// A single zero byte takes the place of the filter's own encoding when there is no
			// filter.
			writer.writeByte((byte)0);
		} else {
			filter.write(writer);
		}

		// filter nodes
		if(items == null) {
			// The count is a 16-bit short, and null and empty lists both go out as 0.
			writer.writeShort(0);
		} else {
			writer.writeShort((short)items.size());
			for(Iterator i = items.iterator(); i.hasNext();) {
				FilterNode callCenterNode = (FilterNode) i.next();
				callCenterNode.write(writer);
			}
		}

		writer.writeBoolean(flag);

		// classes
		HeapItemClass[] classes = ((classFilter != null) && classFilter.hasClasses()) ? classFilter.getClasses() : null;

		if (classes == null) {
			writer.writeInt(0);
		} else {
			writer.writeInt(classes.length);
			for (HeapItemClass itemClass : classes) {
				itemClass.writeCustom(writer, version);
			}
		}

		// name
		String name = "";
		// A filter built from classes has no name, so it sends its class list and then an empty
		// name; a name filter sends a class count of 0 and then its name.
		if ((classFilter != null) && classFilter.hasName()) {
			name = classFilter.getName();
		}
		writer.writeUTF(name == null ? "" : name);
	}
}
