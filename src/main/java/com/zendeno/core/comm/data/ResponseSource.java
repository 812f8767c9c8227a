package com.zendeno.core.comm.data;

import com.zendeno.core.comm.message.node.BaseTreeNode;
import com.zendeno.core.util.collections.map.ObjectIndex;

import java.util.Map;

/**
 * Read side of a response: class table, primary and secondary node trees, and untyped maps of the
 * classes by name and by id.
 */
public interface ResponseSource {

    public ObjectIndex getClassTable();

    public BaseTreeNode getPrimaryTree();

    public BaseTreeNode getSecondaryTree();

    public Map getClassesByName();

    Map getClassesById();

}
