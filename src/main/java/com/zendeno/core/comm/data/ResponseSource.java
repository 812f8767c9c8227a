package com.zendeno.core.comm.data;

import com.zendeno.core.comm.data.node.NodeModel;
import com.zendeno.core.model.heap.index.ObjectIndex;

import java.util.Map;

/**
 * Read side of a response: component type, primary and secondary node trees, and untyped attribute
 * and property maps.
 */
public interface ResponseSource {

    public ObjectIndex getComponentType();

    public NodeModel getPrimaryTree();

    public NodeModel getSecondaryTree();

    public Map getAttributes();

    Map getProperties();

}
