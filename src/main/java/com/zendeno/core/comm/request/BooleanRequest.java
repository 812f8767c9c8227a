/*
 * Passes its flag unchanged to FlagRequest and adds nothing else.
 */
package com.zendeno.core.comm.request;

public class BooleanRequest extends FlagRequest 
{
    public BooleanRequest(boolean flag)
    {
        super(flag);
    }
}
