/*
 * Names the three id kinds that an ItemQueryRequest records for its item collections.
 */
package com.zendeno.core.comm.message;

public enum IdKind
{
    ITEM_ID, CLASS_ID, MONITOR_ID
}
