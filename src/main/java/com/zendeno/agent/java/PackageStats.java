/*
 * Holds a list of per-package entries; readCustom replaces the list from the wire, and writeCustom
 * emits it in list order with its size first.
 */
package com.zendeno.agent.java;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-package statistics from the secondary socket (code 2): an int count, then per package its
 * name (UTF), the int number of loaded classes and the long number of instances.
 */
public class PackageStats implements CustomSerializable {

    /**
     * The statistics of one package.
     */
    public static class Entry {
        private final String packageName;
        private final int classCount;
        private final long instanceCount;

        public Entry(String packageName, int classCount, long instanceCount) {
            this.packageName = packageName;
            this.classCount = classCount;
            this.instanceCount = instanceCount;
        }

        public String getPackageName() {
            return packageName;
        }

        public int getClassCount() {
            return classCount;
        }

        public long getInstanceCount() {
            return instanceCount;
        }
    }

    /**
     * getEntries returns this list itself, not a copy, so changes a caller makes to it show up in
     * a later writeCustom.
     */
    private final List<Entry> entries = new ArrayList<>();

    public PackageStats() {
    }

    /**
     * Copies the elements into the list owned by this object, so later changes to the caller's
     * list do not reach it; a null argument throws NullPointerException.
     */
    public PackageStats(List<Entry> entries) {
        this.entries.addAll(entries);
    }

    public List<Entry> getEntries() {
        return entries;
    }

    /**
     * The list is cleared before reading, so a count of 0 or less leaves it empty.
     */
    public void readCustom(CustomDataInput in, int protocolVersion) throws IOException {
        int count = in.readInt();
        entries.clear();
        for (int i = 0; i < count; i++) {
            // Arguments are evaluated left to right, giving the wire order: name, class count,
            // then instance count.
            entries.add(new Entry(in.readUTF(), in.readInt(), in.readLong()));
        }
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException {
        // The count written is the list size, so readCustom reads back exactly the entries the
        // loop writes.
        out.writeInt(entries.size());
        for (Entry entry : entries) {
            out.writeUTF(entry.getPackageName());
            out.writeInt(entry.getClassCount());
            out.writeLong(entry.getInstanceCount());
        }
    }
}
