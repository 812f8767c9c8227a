package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.model.ValueReader;
import com.zendeno.core.util.collections.map.ObjectIndex;

import java.io.IOException;
import java.util.List;

/**
 * Dump of an array. The references list holds the elements, boxed; object arrays hold Long ids.
 */
public abstract class ArrayDump extends HeapItemDump {
    /**
     * Element count, not bytes; getSize returns it.
     */
    protected int length;

    public ArrayDump(ObjectIndex heapClass, HeapItemClass hc) {
        super(heapClass, hc);
    }

    public int getSize() {
        return length;
    }

    /**
     * Bytes per element; object arrays use the dump's id size.
     */
    protected int elementSize() {
        // JVM primitive widths in bytes; boolean takes one byte, like byte.
        switch (type) {
            case BOOLEAN_ARRAY:
            case BYTE_ARRAY:
                return 1;
            case CHAR_ARRAY:
            case SHORT_ARRAY:
                return 2;
            case INT_ARRAY:
            case FLOAT_ARRAY:
                return 4;
            case LONG_ARRAY:
            case DOUBLE_ARRAY:
                return 8;
            default:
                // Anything else, object arrays included, takes the id size per element, e.g. 4 or
                // 8.
                return heap.getIdSize();
        }
    }

    /**
     * Appends count elements of the array type to values, boxed as Boolean, Byte, Character,
     * Short, Integer, Long, Float or Double; object arrays give Long ids.
     */
    public static void readArrayData(CustomDataInput in, List values, HeapValueType type, int count) throws IOException {
        // The type fixes each element's width on the wire, so count alone says how far this reads.
        ValueReader.readValues(in, values, type, count);
    }

    public abstract long writeElements(CustomDataOutput writer, int offset, long count) throws IOException;

    public abstract char[] readChars(int offset, int count);

    @Override
    public String describeRef(ReferenceLocator loc) {
        // HTML label with the index in bold, e.g. "<html><b>[3]</b>".
        return "<html><b>[" + loc.getIndex() + "]</b>";
    }

    @Override
    public LabelText richLabel(ReferenceLocator loc, boolean showDeclaringClass) {
        String name = "[" + loc.getIndex() + "]";
        // "{...:bold}" markup bolds the index, e.g. "{[3]:bold} of " followed by the display name.
        return new LabelText(name, "{" + name + ":bold} of " + getDisplayName());
    }

    @Override
    public LabelText richLabel(ReferenceLocator loc, boolean simpleFirstItem, boolean showDeclaringClass) {
        String name = "[" + loc.getIndex() + "]";
        // With simpleFirstItem the index stays plain; a trailing space follows either way.
        return new LabelText(name, (simpleFirstItem ? name : "{" + name + ":bold}") + ' ');
    }

    @Override
    public String describeBold(boolean bold) {
        return bold ? "{" + getDisplayName() + ":bold}" : getDisplayName();
    }
}
