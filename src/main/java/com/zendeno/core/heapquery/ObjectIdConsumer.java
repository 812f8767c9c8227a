package com.zendeno.core.heapquery;

import java.io.IOException;

/**
 * Receives the object indexes that one path step reaches.
 */
public interface ObjectIdConsumer {

    /**
     * Called once for each object index the step reaches.
     */
    void accept(long id) throws IOException;
}
