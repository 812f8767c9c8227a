package com.zendeno.core.heapquery;

import java.io.IOException;

/**
 * Receives the keys and values of a map, or the elements of a collection (isKey false).
 */
public interface ReferenceCallback {

    /**
     * For a map, isKey tells whether id is a key or a value.
     */
    void onReference(long id, boolean isKey) throws IOException;
}
