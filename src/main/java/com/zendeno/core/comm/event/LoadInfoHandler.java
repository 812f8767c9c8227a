/*
 * Callback that receives a LoadInfo and returns a DirectoryUploadRequest in answer.
 */
package com.zendeno.core.comm.event;

import com.zendeno.core.comm.data.LoadInfo;
import com.zendeno.core.comm.request.DirectoryUploadRequest;

public interface LoadInfoHandler {

    public DirectoryUploadRequest handleLoadInfo(LoadInfo info);

}
