package com.zendeno.core.collection.ids.cache;

/**
 * The cache handed to heap objects while they are read.
 */
public class ObjectCache {
}
