/*
 * Creates the empty RecordItem that RecordsResponse then fills from the stream.
 */
package com.zendeno.core.comm.data;

import com.zendeno.core.classdump.RecordItem;

public interface RecordFactory {

    RecordItem create();

}
