package com.zendeno.core.comm.message.node;

import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.comm.data.node.ClassNode;

public class ObjectTreeNode extends ClassNode {

    private HeapValueType data;

    public ObjectTreeNode(String label, ClassData data) {
        super(label, data);
        // Stores the array type of the given ClassData. The other constructor stores the given
        // type directly, builds an empty ClassData and uses the type name as the label.
        this.data = data.getArrayType();
    }

    public ObjectTreeNode(HeapValueType type) {
        super(type.getTypeName(), new ClassData());
        this.data = type;
    }

    @Override
    public String getLabel() {
        // Assumes that the user object is a String; any other object throws ClassCastException.
        return (String) getUserObject();
    }

    @Override
    public HeapValueType getDefaultModel() {
        return data;
    }
}
