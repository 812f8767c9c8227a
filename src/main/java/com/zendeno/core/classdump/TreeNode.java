/*
 * A call-tree node pairing a NodeStats record with a growable array of children. readFromStream
 * reads from the agent stream, where tag bytes announce each child, and readFields reads persisted
 * data, where a count precedes the children; either way a node's own values follow its children.
 * addTree and subtractTree merge another tree by matching children on method id and line, creating
 * missing ones, and copy builds a deep copy the same way. visit walks depth-first with pre- and
 * post-visit callbacks, and nodes sort by descending time.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.comm.internal.AgentConnection;
import com.zendeno.core.util.TreeVisitor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

public class TreeNode implements Tree, Persistable, ProfilingValue {
    /**
     * readFromStream adds EMPTY_NODE itself as a placeholder child, so isEmptyRoot tests for it by
     * identity.
     */
    public static final NodeStats EMPTY_VALUES = new NodeStats(null);
    public static final TreeNode EMPTY_NODE = new TreeNode(EMPTY_VALUES);
    public static final long MARKER = 1L;
    private NodeStats values;
    /**
     * Only the first childCount slots are in use; ensureCapacity grows the array.
     */
    TreeNode[] childNodes = new TreeNode[10];
    int childCount;
    protected static final Iterator EMPTY_ITERATOR = new EmptyIterator();

    public TreeNode(NodeStats values) {
        this.values = values;
    }

    public TreeNode(Long methodId, short lineNumber) {
        this.values = createValues();
        this.values.setMethodId(methodId);
        this.values.setLineNumber(lineNumber);
    }

    public TreeNode(Long methodId, short lineNumber, long time, int count) {
        this(methodId, lineNumber);
        this.values.setTime(time);
        this.values.setCount(count);
    }

    public TreeNode() {
    }

    public void addChild(TreeNode child) {
        ensureCapacity(this.childCount + 1);
        this.childNodes[(this.childCount++)] = child;
    }

    public void clearChildren() {
        // Only resets the count; old slots are overwritten by later addChild calls.
        this.childCount = 0;
    }

    public boolean isEmptyRoot() {
        return (this.childCount > 0) && (this.childNodes[0] == EMPTY_NODE);
    }

    public void readFromStream(CustomDataInput in, AgentConnection connection) throws IOException {
        // 1 = child subtree follows, 2 = empty placeholder child, 0 ends the child list
        for (byte b = in.readByte(); b > 0; b = in.readByte()) {
            // Positive tags other than 1 and 2 are skipped; a zero or negative byte ends the list.
            switch (b) {
                case 1:
                    TreeNode child = createNode();
                    child.readFromStream(in, connection);
                    addChild(child);
                    break;
                case 2:
                    addChild(EMPTY_NODE);
            }

        }

        // Values follow the children in the stream, so they are read only after the loop.
        this.values = createValues();
        this.values.readFrom(in, connection);
    }

    protected NodeStats createValues() {
        return new NodeStats(this);
    }

    /**
     * Factory hooks that subclasses can override so reading, merging and copying build nodes of
     * their own type.
     */
    protected TreeNode createNode() {
        return new TreeNode();
    }

    public void readFields(DataInput in, int version) throws IOException {
        int count = in.readInt();

        for (int i = 0; i < count; i++) {
            TreeNode child = createNode();
            child.readFields(in, version);
            addChild(child);
        }

        this.values = createValues();
        this.values.readFields(in, version);
    }

    public void writeFields(DataOutput out) throws IOException {
        out.writeInt(this.childCount);

        for (int i = 0; i < this.childCount; i++) {
            this.childNodes[i].writeFields(out);
        }

        this.values.writeFields(out);
    }

    public void writeStream(CustomDataOutput out) throws IOException {
        // The leading 1 is the tag a parent's readFromStream loop consumes before recursing; after
        // the children come a 0 and only the key (method id and line), with no time or count.
        out.writeByte(1);
        for (int i = 0; i < this.childCount; i++) {
            this.childNodes[i].writeStream(out);
        }

        out.writeByte(0);
        this.values.writeKey(out);
    }

    public int getChildCount() {
        return this.childCount;
    }

    public NodeStats getValues() {
        return this.values;
    }

    public void setValues(NodeStats values) {
        this.values = values;
    }

    public TreeNode getChild(int index) {
        if (index >= this.childCount) {
            throw new IndexOutOfBoundsException("size: " + this.childCount + ", used: " + index);
        }
        return this.childNodes[index];
    }

    public Iterator getChildIterator() {
        return new ChildIterator(this);
    }

    public Iterator getPayloadIterator() {
        return EMPTY_ITERATOR;
    }

    public int getPayloadCount() {
        return 0;
    }

    public void visit(TreeVisitor visitor) {
        // isDone is checked only on entry to each node; when preVisit returns false, the children
        // and postVisit are skipped.
        if (visitor.isDone()) {
            return;
        }

        if (visitor.preVisit(getValues())) {
            Iterator iter = getChildIterator();
            while (iter.hasNext()) {
                TreeNode child = (TreeNode) iter.next();
                child.visit(visitor);
            }

            visitor.postVisit(getValues());
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        visit(new TreeStringWriter(this, sb));
        return sb.toString();
    }

    public boolean isLeaf() {
        // A childless node is still not a leaf if its values hold a method id, time or count.
        return (getChildCount() == 0) && ((this.values == null) || (this.values.isEmpty()));
    }

    public Descriptor getDescriptor(Connection connection) {
        return ((com.zendeno.core.comm.agent.AgentConnection) connection).getDescriptorById(this.values.getMethodId());
    }

    public short getLineNumber() {
        return this.values.getLineNumber();
    }

    public long getSelfValue() {
        // Own time minus each child's total, e.g. 100 with children of 30 and 50 gives 20.
        long value = getValue();
        for (int i = 0; i < this.childCount; i++) {
            value -= this.childNodes[i].getValue();
        }

        return value;
    }

    public long getValue() {
        return this.values.getTime();
    }

    public int getCount() {
        return this.values.getCount();
    }

    public Iterator children() {
        return new NodeIterator(this);
    }

    public Iterator iterator() {
        return children();
    }

    public int compareToValue(ProfilingValue that) {
        long thatValue = that.getValue();
        long thisValue = getValue();

        if (thisValue < thatValue) {
            return 1;
        }

        if (thisValue > thatValue) {
            return -1;
        }

        return 0;
    }

    public void addTree(TreeNode root) {
        if (root == null) {
            return;
        }

        // Each child of the other tree is merged into the child here with the same method id and
        // line, created if absent, before this node's own numbers are added.
        for (int i = 0; i < root.getChildCount(); i++) {
            TreeNode child = root.getChild(i);
            getOrAddChild(child.values.getMethodId(), child.values.getLineNumber()).addTree(child);
        }

        // Copies the other node's key onto a node with no values yet, such as one from createNode.
        ensureValues(root);
        this.values.accumulate(root.values);
    }

    public void subtractTree(TreeNode root) {
        if (root == null) {
            return;
        }

        for (int i = 0; i < root.getChildCount(); i++) {
            TreeNode child = root.getChild(i);
            getOrAddChild(child.values.getMethodId(), child.values.getLineNumber()).subtractTree(child);
        }

        ensureValues(root);
        this.values.subtract(root.values);
    }

    private void ensureValues(TreeNode otherNode) {
        if (this.values == null) {
            this.values = createValues();
            this.values.setMethodId(otherNode.values.getMethodId());
            this.values.setLineNumber(otherNode.values.getLineNumber());
        }
    }

    public TreeNode getOrAddChild(Long methodId, short lineNumber) {
        for (int i = 0; i < this.childCount; i++) {
            TreeNode child = this.childNodes[i];

            // Every existing child needs values with a non-null method id, since equals is called
            // on it.
            if ((child.values.getMethodId().equals(methodId)) && (child.values.getLineNumber() == lineNumber)) {
                return child;
            }
        }

        TreeNode child = createChild(methodId, lineNumber);
        addChild(child);
        return child;
    }

    protected TreeNode createChild(Long methodId, short lineNumber) {
        return new TreeNode(methodId, lineNumber);
    }

    public TreeNode copy() {
        TreeNode copy = createNode();
        // Merging into an empty node builds new NodeStats objects throughout; source siblings with
        // the same key end up as one merged child.
        copy.addTree(this);
        return copy;
    }

    void ensureCapacity(int capacity) {
        int oldCapacity = this.childNodes.length;
        if (capacity > oldCapacity) {
            TreeNode[] oldData = this.childNodes;
            // Grows by half plus one, e.g. 10 to 16 to 25, or straight to the requested size if
            // that is larger.
            int newCapacity = oldCapacity * 3 / 2 + 1;
            if (newCapacity < capacity) {
                newCapacity = capacity;
            }

            this.childNodes = new TreeNode[newCapacity];
            System.arraycopy(oldData, 0, this.childNodes, 0, this.childCount);
        }
    }

    public int compareTo(Object o) {
        return compareToValue((ProfilingValue) o);
    }
}
