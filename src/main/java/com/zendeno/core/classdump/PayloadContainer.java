package com.zendeno.core.classdump;

/**
 * Something that holds profile payloads.
 */
public interface PayloadContainer {
}
