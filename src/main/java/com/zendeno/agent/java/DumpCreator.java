package com.zendeno.agent.java;

import com.zendeno.agent.util.CustomDataInput;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Heap-histogram data of the agent's dump support.
 */
public final class DumpCreator {

    /**
     * Not instantiable; it only groups the nested entry type.
     */
    private DumpCreator() {
    }

    /**
     * One heap-histogram line: the class name (UTF), the long instance count and the long total
     * size in bytes.
     */
    public static class HistoEntry {
        private final String className;
        private final long instanceCount;
        private final long totalSize;

        public HistoEntry(String className, long instanceCount, long totalSize) {
            this.className = className;
            this.instanceCount = instanceCount;
            this.totalSize = totalSize;
        }

        public HistoEntry(CustomDataInput in, int version) throws IOException {
            // Arguments are evaluated left to right, so name, count and size are read in wire
            // order.
            this(in.readUTF(), in.readLong(), in.readLong());
        }

        /**
         * Writes the fields in the order the reading constructor expects, so an entry survives a
         * write and read.
         */
        public void write(DataOutput out) throws IOException {
            out.writeUTF(className);
            out.writeLong(instanceCount);
            out.writeLong(totalSize);
        }

        public String getClassName() {
            return className;
        }

        public long getInstanceCount() {
            return instanceCount;
        }

        public long getTotalSize() {
            return totalSize;
        }
    }
}
