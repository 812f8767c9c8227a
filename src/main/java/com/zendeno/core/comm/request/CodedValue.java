/*
 * ObjectScope implements this, and its getCode returns a short string code.
 */
package com.zendeno.core.comm.request;

public interface CodedValue
{
    public String getCode();
}
