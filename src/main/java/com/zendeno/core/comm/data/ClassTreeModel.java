/*
 * Decodes class descriptions from the agent and indexes each one four ways: in an ObjectIndex, by
 * name, by id, and as a node in one of two sorted trees. readCustom reads classes until the marker
 * byte is no longer 1, stores them, and calls addClassNode. addClassNode splits a dotted name into
 * package nodes and a leaf class node. Array classes go to a separate array tree unless
 * setArrayTreeBuilt(true) has replaced that tree with fixed per-type nodes.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.classdump.HeapValueType;
import com.zendeno.core.comm.data.node.ClassNode;
import com.zendeno.core.comm.message.node.ObjectTreeNode;
import com.zendeno.core.comm.data.node.PackageNode;
import com.zendeno.core.util.collections.map.ObjectIndex;
import com.zendeno.core.util.collections.map.ObjectIndexImpl;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;

public class ClassTreeModel implements CustomSerializable, ResponseSource {

    private ObjectIndex classTable = new ObjectIndexImpl();
    private Map classesByName = new HashMap();
    private Map classesById = new HashMap();
    /**
     * Ids that arrived again while already present in classTable.
     */
    private Collection loadedIds = new HashSet();
    private PackageNode classTree = new PackageNode();
    private PackageNode arrayTree = new PackageNode();
    private boolean arrayTreeBuilt;

    /**
     * Only the switch from false to true rebuilds the array tree, replacing its children with nine
     * fixed nodes: one per primitive array type plus object arrays. Passing false only clears the
     * flag and leaves those nodes in place; after that, array classes are added again under their
     * type names.
     */
    public void setArrayTreeBuilt(boolean arrayTreeBuilt) {
        if (arrayTreeBuilt && !this.arrayTreeBuilt) {
            arrayTree.removeAllChildren();
            arrayTree.add(new ObjectTreeNode(HeapValueType.BOOLEAN_ARRAY));
            arrayTree.add(new ObjectTreeNode(HeapValueType.BYTE_ARRAY));
            arrayTree.add(new ObjectTreeNode(HeapValueType.CHAR_ARRAY));
            arrayTree.add(new ObjectTreeNode(HeapValueType.DOUBLE_ARRAY));
            arrayTree.add(new ObjectTreeNode(HeapValueType.FLOAT_ARRAY));
            arrayTree.add(new ObjectTreeNode(HeapValueType.INT_ARRAY));
            arrayTree.add(new ObjectTreeNode(HeapValueType.LONG_ARRAY));
            arrayTree.add(new ObjectTreeNode(HeapValueType.SHORT_ARRAY));
            arrayTree.add(new ObjectTreeNode(HeapValueType.OBJECT_ARRAY));
        }
        this.arrayTreeBuilt = arrayTreeBuilt;
    }

    public ObjectIndex getClassTable() {
        return classTable;
    }

    public PackageNode getPrimaryTree() {
        return classTree;
    }

    public PackageNode getSecondaryTree() {
        return arrayTree;
    }

    public Map getClassesByName() {
        return classesByName;
    }

    public Map getClassesById() {
        return classesById;
    }

    public Collection getLoadedIds() {
        return loadedIds;
    }

    public void writeCustom(CustomDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void readCustom(CustomDataInput in, int version) throws IOException {
        while (in.readByte() == 1) {
            ClassData classData = new ClassData(classTable);
            classData.readCustom(in, version);
            Long objectId = classData.getObjectId();
            // The containment check must come before put, or every id would look already present.
            // A repeated id is recorded in loadedIds, and its entries in the index and both maps
            // are replaced by the new data.
            if (classTable.containsKey(objectId.longValue())) {
                loadedIds.add(objectId);
            }
            classTable.put(objectId.longValue(), classData);
            classesByName.put(classData.getName(), classData);
            classesById.put(objectId, classData);
            addClassNode(classData);
        }
    }

    private void addClassNode(ClassData classData) {
        String name = classData.getName();
        if (isPrimitiveDescriptor(name)) {
            return;
        }
        ComponentType kind = classData.getKind();
        if (kind == ComponentType.PAYLOAD_CLASS || kind == ComponentType.CUMULATION_CLASS) {
            return;
        }

        PackageNode rootNode;
        boolean arrayClass = name.startsWith("[");
        if (arrayClass) {
            // Once the fixed array nodes exist, individual array classes are kept out of the tree
            // but stay in the maps.
            if (arrayTreeBuilt) {
                return;
            }
            rootNode = arrayTree;
            name = classData.getArrayTypeName();
        }
        else {
            rootNode = classTree;
        }
        // Every token except the last becomes a package level, and the last becomes the leaf. For
        // java.util.HashMap this walks or creates java, then util, and adds the leaf HashMap. A
        // name without dots becomes a leaf directly under the root.
        StringTokenizer tok = new StringTokenizer(name, ".");
        PackageNode currentNode = rootNode;
        while (tok.hasMoreTokens()) {
            String nodeName = tok.nextToken();
            if (tok.hasMoreTokens()) {
                currentNode = findOrAddPackageNode(currentNode, nodeName);
            }
            else {
                addLeafNode(classData, nodeName, currentNode, arrayClass);
            }
        }
    }

    private boolean isPrimitiveDescriptor(String name) {
        if (name.length() != 1) {
            return false;
        }
        switch (name.charAt(0)) {
            case 'B':
            case 'C':
            case 'D':
            case 'F':
            case 'I':
            case 'J':
            case 'S':
            case 'V':
            case 'Z':
                return true;
        }
        return false;
    }

    /**
     * Returns the existing child package of that name, or inserts a new one so that package
     * children stay sorted and ahead of all other children.
     */
    private PackageNode findOrAddPackageNode(PackageNode currentNode, String name) {
        int cnt = currentNode.getChildCount();
        for (int i = 0; i < cnt; i++) {
            Object o = currentNode.getChildAt(i);
            if (o instanceof PackageNode) {
                PackageNode childPackageNode = (PackageNode)o;
                if (childPackageNode.getName().equals(name)) {
                    return childPackageNode;
                }
            }
        }
        PackageNode packageNode = new PackageNode(name);
        boolean found = false;
        // The new package goes before the first package child with a greater name or the first
        // non-package child, whichever comes first. With children [a, c, Foo], adding b goes to
        // index 1 and adding d goes to index 2, ahead of the class Foo.
        for (int i = 0; i < cnt; i++) {
            Object o = currentNode.getChildAt(i);
            if (o instanceof PackageNode) {
                PackageNode childPackageNode = (PackageNode)o;
                String childName = childPackageNode.getName();
                if (childName.compareTo(name) > 0) {
                    currentNode.insert(packageNode, i);
                    found = true;
                    break;
                }
            }
            else {
                currentNode.insert(packageNode, i);
                found = true;
                break;
            }
        }
        // With no greater package and no non-package child, the new node goes at the end.
        if (!found) {
            currentNode.add(packageNode);
        }

        return packageNode;
    }

    private void addLeafNode(ClassData classData, String name, PackageNode currentNode, boolean arrayClass) {
        int cnt = currentNode.getChildCount();
        ClassNode n;
        // Array leaves are ObjectTreeNode instances, a ClassNode subtype, so both kinds take part
        // in the sorted comparison below.
        if (arrayClass) {
        	n = new ObjectTreeNode(name, classData);
        }
        else {
        	n = new ClassNode(name, classData);
        }
        boolean found = false;
        // Only class children are compared, and package children are skipped. An equal name
        // updates the existing node's data instead of adding a duplicate, so a reloaded class
        // keeps its tree position. The first greater name marks the insertion point; if there is
        // none, the node is appended.
        for (int i = 0; i < cnt; i++) {
            Object o = currentNode.getChildAt(i);
            if (o instanceof ClassNode) {
                ClassNode cn = (ClassNode)o;
                int state = cn.getName().compareTo(name);
                if (state == 0) {
                    cn.setClassData(classData);
                    found = true;
                    break;
                }
                else if (state > 0) {
                    currentNode.insert(n, i);
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            currentNode.add(n);
        }
    }

}
