/*
 * An ObjectId subtype that adds no state or behavior of its own.
 */
package com.zendeno.core.classdump;

public class ObjectIdRef extends ObjectId {
}
