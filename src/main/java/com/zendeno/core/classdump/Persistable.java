/*
 * Serializable objects that write fields to a DataOutput and read them back given a format
 * version.
 */
package com.zendeno.core.classdump;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

public interface Persistable extends Serializable {
    void readFields(DataInput stream, int version) throws IOException;
    void writeFields(DataOutput stream) throws IOException;
}
