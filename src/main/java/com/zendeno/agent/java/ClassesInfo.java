/*
 * Keeps class ids and names in two parallel lists that addClass extends together, so index i of
 * both lists always describes the same class.
 */
package com.zendeno.agent.java;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class information from the secondary socket (codes 4 and 5): an int count, then per class its
 * id (writeId) and name (UTF).
 */
public class ClassesInfo implements CustomSerializable {

    private final List<Long> classIds = new ArrayList<>();
    private final List<String> classNames = new ArrayList<>();

    public ClassesInfo() {
    }

    public void addClass(long classId, String className) {
        classIds.add(classId);
        classNames.add(className);
    }

    public int getClassCount() {
        return classIds.size();
    }

    public long getClassId(int index) {
        return classIds.get(index);
    }

    public String getClassName(int index) {
        return classNames.get(index);
    }

    /**
     * Both lists are cleared first, so a read replaces the earlier contents instead of appending;
     * a count of 0 or less leaves them empty.
     */
    public void readCustom(CustomDataInput in, int protocolVersion) throws IOException {
        int count = in.readInt();
        classIds.clear();
        classNames.clear();
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the id is read before the name, which is
            // the wire order.
            addClass(in.readId(), in.readUTF());
        }
    }

    /**
     * Writes in the order readCustom reads, with ids going through writeId so the output's id size
     * and offset apply.
     */
    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException {
        out.writeInt(classIds.size());
        for (int i = 0; i < classIds.size(); i++) {
            out.writeId(classIds.get(i));
            out.writeUTF(classNames.get(i));
        }
    }
}
