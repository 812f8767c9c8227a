package com.zendeno.core.store;

/**
 * Marks an entry of a class store.
 */
public interface ClassEntry {
}
