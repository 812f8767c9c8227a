package com.zendeno.core.comm.message;

import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.comm.request.MatchType;

import java.io.IOException;

/**
 * Matches primitive values in the live VM: either an instance field within a range, or the
 * content of a primitive array.
 * <p>
 * Layout: the entries, then {@code int matchTypeCode, boolean fieldForm}; field form:
 * {@code id classId, UTF fieldName, value lower, value upper}; array form: {@code int n, n x value}.
 * A value is a byte with the JVM type letter (Z B C S I J F D) and the value, or the byte 'V' alone for null.
 */
public class ArgumentRecord extends EntryListMessage
{
    private final Object[] values;
    private final MatchType type;
    private final boolean fieldForm;
    private long classId;
    private String fieldName;

    public ArgumentRecord(Object lower, Object upper, MatchType type, long classId, String fieldName)
    {
        // The field form always sends exactly lower and upper, with no count.
        this.values = new Object[] {lower, upper};
        this.type = type;
        this.fieldForm = true;
        this.classId = classId;
        this.fieldName = fieldName;
    }

    public ArgumentRecord(Object[] values, MatchType type)
    {
        this.values = values;
        this.type = type;
        // In array form, classId and fieldName are not written.
        this.fieldForm = false;
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {
        super.writeCustom(out, protocolVersion);
        out.writeInt(type.getCode());
        out.writeBoolean(fieldForm);
        if (fieldForm)
        {
            out.writeId(classId);
            out.writeUTF(fieldName);
        }
        else
        {
            // Only the array form carries a count.
            out.writeInt(values.length);
        }
        // Both forms write the values after their header.
        for (int i = 0; i < values.length; i++)
        {
            writeValue(out, values[i]);
        }
    }

    private static void writeValue(CustomDataOutput out, Object value) throws IOException
    {
        if (value instanceof Boolean)
        {
            out.writeByte('Z');
            out.writeBoolean(((Boolean) value).booleanValue());
        }
        else if (value instanceof Byte)
        {
            out.writeByte('B');
            out.writeByte(((Byte) value).byteValue());
        }
        else if (value instanceof Character)
        {
            out.writeByte('C');
            // writeChar writes two bytes.
            out.writeChar(((Character) value).charValue());
        }
        else if (value instanceof Short)
        {
            out.writeByte('S');
            out.writeShort(((Short) value).shortValue());
        }
        else if (value instanceof Integer)
        {
            out.writeByte('I');
            out.writeInt(((Integer) value).intValue());
        }
        else if (value instanceof Long)
        {
            out.writeByte('J');
            out.writeLong(((Long) value).longValue());
        }
        else if (value instanceof Float)
        {
            out.writeByte('F');
            out.writeFloat(((Float) value).floatValue());
        }
        else if (value instanceof Double)
        {
            out.writeByte('D');
            out.writeDouble(((Double) value).doubleValue());
        }
        else
        {
            // Null and any type not listed above are written as 'V' alone, with no value bytes.
            out.writeByte('V');
        }
    }
}
