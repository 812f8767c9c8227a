/*
 * Holds the measurements of one call-tree node: a method id and line number as its key, an
 * accumulated time and call count, and a link to the owning TreeNode. Values come from the agent
 * stream through readFrom or from persisted data through readFields. When trees are combined, they
 * are merged with accumulate, add and subtract. compareTo puts larger times first, and sameKey and
 * matchesFrame compare method id and line, so both need a non-null method id on this object.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.comm.internal.AgentConnection;
import com.zendeno.core.util.collections.list.IntArrayList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class NodeStats implements Persistable, Cloneable, Comparable, DumpItem {
    private Long methodId;
    private short lineNumber;
    private long timeValue;
    private int count;
    /**
     * Node these values belong to; null for TreeNode's shared empty values.
     */
    private TreeNode owner;

    public NodeStats(TreeNode owner) {
        this.owner = owner;
    }

    protected NodeStats(TreeNode owner, Long methodId, short lineNumber) {
        this.owner = owner;
        this.methodId = methodId;
        this.lineNumber = lineNumber;
    }

    protected NodeStats(TreeNode owner, long time, int count) {
        this.owner = owner;
        this.timeValue = time;
        this.count = count;
    }

    public TreeNode getOwner() {
        return this.owner;
    }

    public Long getMethodId() {
        return this.methodId;
    }

    public short getLineNumber() {
        return this.lineNumber;
    }

    public void setLineNumber(short lineNumber) {
        this.lineNumber = lineNumber;
    }

    public long getTime() {
        return this.timeValue;
    }

    public void setTime(long time) {
        this.timeValue = time;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The method's name as far as known here: its id.
     */
    public String getName() {
        return String.valueOf(getMethodId());
    }

    public int getItemId() {
        // Truncates the long id to int; a missing id yields 0.
        return this.methodId == null ? 0 : this.methodId.intValue();
    }

    public String toString() {
        return "id: " + getMethodId() + ", " + this.lineNumber + ": " + getTime() + " us, " + getCount();
    }

    public String describe(Map methods) {
        // Looks the method up by its id; when the map lacks it, falls back to the plain id form
        // from toString.
        MethodInfo method = (MethodInfo) methods.get(getMethodId());

        if (method == null) {
            return toString();
        }

        return method.getOwner() + "." + method + method.getMethodSignature() + " (" + this.lineNumber + "): " + getTime() + " us, " + getCount();
    }

    public boolean sameKey(NodeStats ms) {
        return (getMethodId().equals(ms.getMethodId())) && (getLineNumber() == ms.getLineNumber());
    }

    public boolean matchesFrame(TaggedId frame) {
        return (getMethodId().equals(frame.getId())) && (getLineNumber() == frame.getKind());
    }

    public boolean sameValues(NodeStats ms) {
        return (sameKey(ms)) && (getTime() == ms.getTime()) && (getCount() == ms.getCount());
    }

    public int compareTime(NodeStats that) {
        // Reversed order: a larger time sorts first, e.g. 500 against 200 returns -1.
        long thatValue = that.getTime();
        long thisValue = getTime();

        if (thisValue < thatValue) {
            return 1;
        }

        if (thisValue > thatValue) {
            return -1;
        }

        return 0;
    }

    public void writeKey(CustomDataOutput out) throws IOException {
        // A null id is written as 0, the same value isEmpty treats as no method.
        out.writeId(this.methodId == null ? 0L : this.methodId.longValue());
        out.writeShort(this.lineNumber);
    }

    public void readFrom(CustomDataInput in, AgentConnection connection) throws IOException {
        // Field order is id, line, time, count, while writeKey emits only the first two.
        this.methodId = in.readId();
        this.lineNumber = in.readShort();
        this.timeValue = in.readLong();
        this.count = in.readInt();

        // a negative count means the value overflowed
        if (this.count < 0)
            this.count = Integer.MAX_VALUE;
    }

    public boolean isEmpty() {
        return ((getMethodId() == null) || (getMethodId().longValue() == 0L)) && (getTime() == 0L) && (getCount() == 0);
    }

    public List getChildren() {
        return null;
    }

    public IntArrayList getDetails() {
        return null;
    }

    public NodeStats copy() {
        try {
            // The clone copies key and numbers, but the copy gets a fresh node from the owner's
            // createNode (or a plain TreeNode when there is no owner), so it never points back at
            // the original owner.
            NodeStats copy = (NodeStats) super.clone();

            TreeNode myOwner = getOwner();
            copy.owner = (myOwner != null ? myOwner.createNode() : new TreeNode());

            return copy;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void accumulate(NodeStats that) {
        // Used by TreeNode.addTree to fold a matching node's numbers into this one; the key is
        // unchanged.
        this.timeValue += that.timeValue;
        this.count += that.count;
    }

    public void setMethodId(Long methodId) {
        this.methodId = methodId;
    }

    public void subtract(NodeStats that) {
        // Reverse of accumulate, used by TreeNode.subtractTree; results drop below zero when the
        // other side is larger.
        this.timeValue -= that.timeValue;
        this.count -= that.count;
    }

    public void readFields(DataInput in, int version) throws IOException {
        // The persisted format holds id, time and count but no line number, so the line keeps its
        // current value (0 for objects from TreeNode.createValues).
        setMethodId(Long.valueOf(in.readLong()));
        setTime(in.readLong());
        setCount(in.readInt());
    }

    public void writeFields(DataOutput out) throws IOException {
        // Needs a non-null method id, unlike writeKey.
        out.writeLong(getMethodId().longValue());
        out.writeLong(getTime());
        out.writeInt(getCount());
    }

    public void add(long value, int cnt) {
        this.timeValue += value;
        this.count += cnt;
    }

    public int compareTo(Object o) {
        return compareTime((NodeStats) o);
    }
}
