/*
 * Pairs a heap item holder with a ReferenceLocator that identifies a reference by kind, class id,
 * thread id and index. The locator is created once per key and overwritten in place by the
 * constructors and the update methods, so one instance can be reused, and update returns this for
 * chaining. Equality and hash combine the holder and the locator.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;

import java.io.IOException;

public class ReferenceKey implements CustomSerializable, Copyable {
	private HeapItemDump holder;
	/**
	 * Updates write into this object rather than replacing it, and clone is shallow, so a clone
	 * shares this locator with the original and an update on either one is visible in both.
	 */
	private ReferenceLocator key = new ReferenceLocator();

	public ReferenceKey() {
	}

	/**
	 * A missing heap item or class info leaves the target id at 0; the thread id is set to 0.
	 */
	public ReferenceKey(HeapItemDump holder, ReferenceKind kind, int index) {
		this.holder = holder;
		long targetId = 0;
		if (holder != null && holder.getClassInfo() != null)
			targetId = holder.getClassInfo().getObjectId();
		key.set(kind, Long.valueOf(targetId), Long.valueOf(0),
				index);
	}

	public ReferenceKey(ReferenceKind kind, Long classId, Long threadId,
			int index, HeapItemDump holder) {
		this.key.set(kind, classId, threadId,
				index);
		this.holder = holder;
	}

	public ReferenceKey update(ReferenceKind kind, Long classId,
			Long threadId, int index, HeapItemDump holder) {
		key.set(kind, classId, threadId,
				index);
		this.holder = holder;
		return this;
	}

	public ReferenceKey update(ReferenceLocator key, HeapItemDump holder) {
		this.key.copyOf(key);
		this.holder = holder;
		return this;
	}

	/**
	 * The key under which a reference is reported; references are reported where they are
	 * found, in deep mode too.
	 */
	public ReferenceKey resolveKey(ReferenceKey key, boolean deep) {
		// Ignores deep and returns the argument unchanged, without consulting this key.
		return key;
	}

	public HeapItemDump getHolder() {
		return holder;
	}

	public ReferenceLocator getKey() {
		return key;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		ReferenceKey that = (ReferenceKey) o;

		// The holder comparison is null-safe: two keys with null holders match on the locator
		// alone.
		if (holder != null ? !holder.equals(that.holder)
				: that.holder != null) {
			return false;
		}
		if (key != null ? !key.equals(that.key) : that.key != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result;
		result = (holder != null ? holder.hashCode() : 0);
		// The hash follows the current locator values, so an update on a key that is already
		// stored in a hash collection changes its hash.
		result = 31 * result + (key != null ? key.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// The text is the locator text, then ", hi: ", then the class name followed by ", " when
		// class info exists, then the holder id.
		return key.toString()
				+ (holder == null ? "" : ", hi: "
						+ (holder.getClassInfo() == null ? "" : holder
								.getClassInfo().getName()
								+ ", ") + holder.getId());
	}

	public ReferenceKind getKind() {
		return key.getKind();
	}

	public Long getClassId() {
		return key.getClassId();
	}

	public Long getThreadId() {
		return key.getThreadId();
	}

	public int getIndex() {
		return key.getIndex();
	}

	public boolean isValid() {
		return key.isValid();
	}

	public boolean isSealed() {
		return key.isSealed();
	}

	public void readCustom(CustomDataInput stream, int version) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void writeCustom(CustomDataOutput stream, int version) throws IOException {
		throw new UnsupportedOperationException();
	}
}
