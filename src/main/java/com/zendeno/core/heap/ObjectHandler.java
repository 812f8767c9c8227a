package com.zendeno.core.heap;

import java.io.IOException;

/**
 * Subclasses implement handle. By default handleRecord accepts every record and finish does
 * nothing.
 */
public abstract class ObjectHandler {
    public abstract boolean handle(int objectId, int value, boolean flag) throws IOException;

    public boolean handleRecord(HeapObjectRecord record) throws IOException {
        return true;
    }

    public void finish() throws IOException {}
}
