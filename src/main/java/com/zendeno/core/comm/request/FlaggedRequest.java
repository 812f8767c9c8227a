/*
 * Adds nothing to FlagRequest and only forwards the flag.
 */
package com.zendeno.core.comm.request;

public class FlaggedRequest extends FlagRequest {
	public FlaggedRequest(boolean flag) {
		super(flag);
	}
}
