package com.zendeno.core.classdump;

import com.zendeno.core.util.TreeVisitor;

/**
 * Prints one line per node and indents each level by 3 spaces. This stays balanced only because
 * printNode always returns true, so postVisit always runs.
 */
class CallTreePrinter extends TreeVisitor {
	final CallTreeNode2 node;
	final StringBuffer buffer;

	private int indent = 0;

	CallTreePrinter(CallTreeNode2 node, StringBuffer buffer) {
		this.node = node;
		this.buffer = buffer;
	}

	public boolean printNode(CallTreeNode2 node) {
		for (int i = 0; i < indent; i++) {
			buffer.append(" ");
		}
		buffer.append(node.getKey()).append(" (ln: ").append(node.getLineNumber())
				.append(")");
		buffer.append("\n");
		indent += 3;
		return true;
	}

	public void unindent(CallTreeNode2 node) {
		indent -= 3;
	}

	@Override
	public void postVisit(Object o) {
		unindent((CallTreeNode2) o);
	}

	@Override
	public boolean preVisit(Object o) {
		return printNode((CallTreeNode2) o);
	}

}
