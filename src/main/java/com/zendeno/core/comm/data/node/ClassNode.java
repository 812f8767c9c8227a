package com.zendeno.core.comm.data.node;

import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.comm.message.node.BaseTreeNode;

/**
 * A class in the class tree; its user object is the simple class name.
 */
public class ClassNode extends BaseTreeNode {

    private ClassData classData;

    public ClassNode(String name, ClassData classData) {
        super(name);
        this.classData = classData;
    }

    public String getName() {
        // The user object is the name given to the constructor, so the cast holds.
        return (String) getUserObject();
    }

    public ClassData getClassData() {
        return classData;
    }

    /**
     * The class data may be replaced after the node is built.
     */
    public void setClassData(ClassData classData) {
        this.classData = classData;
    }

    @Override
    public String getLabel() {
        return getName();
    }
}
