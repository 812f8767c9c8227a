/*
 * Reads count elements of one array type from an agent data stream and appends them, boxed, to the
 * caller's list in stream order, with one readValue call per element.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.HeapValueType;

import java.io.IOException;
import java.util.List;

/**
 * Reads the elements of an array as boxed values: object arrays hold ids, primitive arrays their
 * element type.
 */
public final class ValueReader
{
    private ValueReader()
    {
    }

    /**
     * Appends to values and never clears it; a count of zero reads nothing and leaves the list
     * unchanged.
     */
    public static void readValues(CustomDataInput in, List values, HeapValueType type, int count) throws IOException
    {
        for (int i = 0; i < count; i++) {
            values.add(readValue(in, type));
        }
    }

    private static Object readValue(CustomDataInput in, HeapValueType type) throws IOException
    {
        switch (type) {
            case BOOLEAN_ARRAY:
                return Boolean.valueOf(in.readBoolean());
            case BYTE_ARRAY:
                return Byte.valueOf(in.readByte());
            case CHAR_ARRAY:
                return Character.valueOf(in.readChar());
            case SHORT_ARRAY:
                return Short.valueOf(in.readShort());
            case INT_ARRAY:
                return Integer.valueOf(in.readInt());
            case LONG_ARRAY:
                return Long.valueOf(in.readLong());
            case FLOAT_ARRAY:
                return Float.valueOf(in.readFloat());
            case DOUBLE_ARRAY:
                return Double.valueOf(in.readDouble());
            // Any type not listed here as a primitive array, such as an object array, reads one id
            // and boxes it as a Long, so object-array elements come out as Long ids.
            default:
                return Long.valueOf(in.readId());
        }
    }
}
