/*
 * Extends RecordListResponse without changes, so it reads and behaves identically.
 */
package com.zendeno.core.comm.data;

public class LegacyRecordListResponse extends RecordListResponse {

}
