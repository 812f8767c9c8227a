package com.zendeno.core.classdump;

/**
 * One payload entry of a payload container.
 */
public interface PayloadItem {
}
