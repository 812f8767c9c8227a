/*
 * Holds a node's payload list and its id list together, and either of them may stay null.
 */
package com.zendeno.core.classdump;

import com.zendeno.core.util.collections.list.IntArrayList;

import java.io.Serializable;
import java.util.List;

public class PayloadData implements Serializable {
	public List payloads;
	public IntArrayList ids;

	public PayloadData() {
	}
}
