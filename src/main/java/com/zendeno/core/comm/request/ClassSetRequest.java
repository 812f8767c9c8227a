/*
 * Builds a ProfileRequest from true, the scope, the class ids, two nulls and the thread state.
 */
package com.zendeno.core.comm.request;

import java.util.Set;

public class ClassSetRequest extends ProfileRequest
{
    public ClassSetRequest(Set classIds, ScopeType scopeType, ThreadState threadState)
    {
        super(true, scopeType, classIds, null, null, threadState);
    }
}
