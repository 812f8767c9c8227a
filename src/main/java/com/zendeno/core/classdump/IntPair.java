/*
 * A pair of ints that serializes to and from the custom stream as first then second. The first
 * value is package-visible so the two ordering comparators can read it directly.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;

import java.io.IOException;

public class IntPair implements CustomSerializable {
    int first;
    private int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public IntPair() {
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    public void readCustom(CustomDataInput custom, int majorVersion) throws IOException {
        first = custom.readInt();
        second = custom.readInt();
    }

    public void writeCustom(CustomDataOutput custom, int majorVersion) throws IOException {
        custom.writeInt(first);
        custom.writeInt(second);
    }

    public String toString() {
        return first + ", " + second;
    }
}
