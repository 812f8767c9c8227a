/*
 * A subtype of InstanceCountData that adds no fields or behaviour.
 */
package com.zendeno.core.comm.data;

public class EmptyResponse extends InstanceCountData {

}
