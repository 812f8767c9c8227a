/*
 * Filters map entry callbacks down to either keys or values and forwards the chosen ids to a
 * consumer.
 */
package com.zendeno.core.heapquery;

import java.io.IOException;

class ReferenceCallbackAdapter implements ReferenceCallback {

    final boolean expected;
    final ObjectIdConsumer consumer;
    final ReferenceVisitor outer;

    ReferenceCallbackAdapter(ReferenceVisitor visitor, boolean wantKeys, ObjectIdConsumer objconsumer)
    {
        outer = visitor;
        expected = wantKeys;
        consumer = objconsumer;
    }

    public void onReference(long id, boolean isKey)
        throws IOException 
    {
        // Passes an id only when isKey equals expected, e.g. expected false forwards values and
        // drops keys.
        if(isKey && expected || !isKey && !expected)
            consumer.accept(id);
    }
}
