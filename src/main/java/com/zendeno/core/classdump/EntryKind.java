package com.zendeno.core.classdump;

/**
 * How an object is added to a reference entry.
 */
public enum EntryKind {
    /**
     * The single constant, so every ReferenceEntry.add call passes SET.
     */
    SET
}
