package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataOutput;

import java.io.IOException;

/**
 * A call-tree node a request is restricted to. On the wire: id method id, short line number.
 */
public class FilterNode {
    private final long methodId;
    private final short lineNumber;

    public FilterNode(long methodId, short lineNumber) {
        this.methodId = methodId;
        this.lineNumber = lineNumber;
    }

    public void write(CustomDataOutput out) throws IOException {
        out.writeId(methodId);
        out.writeShort(lineNumber);
    }
}
