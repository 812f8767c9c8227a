/*
 * Declares conversion of ids into an internal form and back into an external one.
 */
package com.zendeno.core.heap;

public interface IdTranslator {
    long toInternalId(long id);

    long toExternalId(long id);
}
