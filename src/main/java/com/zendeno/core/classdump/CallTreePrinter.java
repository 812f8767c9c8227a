/*
 * Renders a StackTreeNode subtree as indented text into a shared StringBuffer. preVisit appends
 * one line per node and deepens the indent, and postVisit undoes it, so the indent follows the
 * nesting depth.
 */
package com.zendeno.core.classdump;

import com.zendeno.core.util.TreeVisitor;

class CallTreePrinter extends TreeVisitor {
	final StackTreeNode node;
	final StringBuffer buffer;

	private int indent = 0;

	CallTreePrinter(StackTreeNode node, StringBuffer buffer) {
		this.node = node;
		this.buffer = buffer;
	}

	public boolean printNode(StackTreeNode node) {
		for (int i = 0; i < indent; i++) {
			buffer.append(" ");
		}
		buffer.append(node.getKey()).append(" (ln: ").append(node.getLineNumber())
				.append(")");
		buffer.append("\n");
		// Each level adds three spaces, and unindent must subtract the same amount, or sibling
		// lines drift.
		indent += 3;
		return true;
	}

	public void unindent(StackTreeNode node) {
		indent -= 3;
	}

	@Override
	public void postVisit(Object o) {
		unindent((StackTreeNode) o);
	}

	@Override
	public boolean preVisit(Object o) {
		return printNode((StackTreeNode) o);
	}

}
