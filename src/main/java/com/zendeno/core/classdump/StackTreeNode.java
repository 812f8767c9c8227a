/*
 * Builds a call tree from an agent stream, merging children that share both id and line number,
 * and records in a shared HistoryStore which node each location id belongs to. accept walks the
 * tree depth-first, and toString prints the subtree with CallTreePrinter.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.core.util.collections.map.HistoryStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StackTreeNode {

	private StackTreeNode parent;

	private List children = new ArrayList();
	private Long key;
	private int lineNumber;

	public StackTreeNode() {
	}

	private StackTreeNode(StackTreeNode parent, Long key, int lineNumber) {
		this.parent = parent;
		this.key = key;
		this.lineNumber = lineNumber;
	}

	public Long getKey() {
		return key;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public StackTreeNode getParent() {
		return parent;
	}

	public List getChildren() {
		return children;
	}

	public void readFrom(CustomDataInput stream, HistoryStore locations)
			throws IOException {

		// Each child is a flagged record of id and line, followed recursively by that child's own
		// subtree. A negative line becomes 0 before matching, so it merges with a line-0 child.
		while (stream.readBoolean()) {
			long id = stream.readId();
			short lineNumber = stream.readShort();
			if (lineNumber < 0)
				lineNumber = 0;

			StackTreeNode existingNode = findOrAddChild(id, lineNumber);
			existingNode.readFrom(stream, locations);

		}
		// After the child list ends, a count and that many location ids map each of those ids to
		// this node.
		int len = stream.readInt();
		for (int i = 0; i < len; i++) {
			int locId = stream.readInt();
			locations.put(locId, this);
		}
	}

	public void accept(TreeVisitor visitor) {
		if (visitor.isDone()) {
			return;
		}
		// A false result from preVisit skips both the children and postVisit, and isDone is
		// checked only on entry to each node.
		if (visitor.preVisit(this)) {
			Iterator it = children.iterator();
			while (it.hasNext()) {
				StackTreeNode next = (StackTreeNode) it.next();
				next.accept(visitor);
			}
			visitor.postVisit(this);
		}
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		accept(new CallTreePrinter(this, buffer));
		return buffer.toString();
	}

	private StackTreeNode findOrAddChild(long id, int lineNumber) {
		// A linear search over the children, matching both id and line number.
		Iterator it = children.iterator();
		while (it.hasNext()) {
			StackTreeNode next = (StackTreeNode) it.next();
			if (next.getKey().longValue() == id
					&& next.getLineNumber() == lineNumber) {
				return next;
			}
		}
		StackTreeNode newNode = new StackTreeNode(this, Long.valueOf(id),
				lineNumber);
		children.add(newNode);
		return newNode;
	}
}
