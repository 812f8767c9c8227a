/*
 * Default RecordFactory used by RecordsResponse, returning a new plain RecordItem on each call.
 */
package com.zendeno.core.comm.data;

import com.zendeno.core.classdump.RecordItem;

class DefaultRecordFactory implements RecordFactory {

    public RecordItem create() {
        return new RecordItem();
    }

}
