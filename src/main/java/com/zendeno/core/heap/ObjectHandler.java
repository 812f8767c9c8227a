package com.zendeno.core.heap;

import java.io.IOException;

/**
 * Subclasses implement visitReference. By default visitObject accepts every record and finish does
 * nothing.
 */
public abstract class ObjectHandler {
    public abstract boolean visitReference(int targetIndex, int slotIndex, boolean weak) throws IOException;

    public boolean visitObject(HeapObjectRecord record) throws IOException {
        return true;
    }

    public void finish() throws IOException {}
}
