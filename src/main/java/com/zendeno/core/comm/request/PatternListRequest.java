/*
 * Sends a count followed by each pattern as UTF, appending "*" to non-empty patterns that have no
 * wildcard; a null list is written as count 0, and the elements must be Strings.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class PatternListRequest implements CustomSerializable {
	private List patterns;

	public PatternListRequest(List patterns) {
		this.patterns = patterns;
	}

	public void readCustom(CustomDataInput reader, int version) throws IOException {
		throw new UnsupportedOperationException();
	}

	public synchronized void writeCustom(CustomDataOutput writer, int version) throws IOException {
		if(patterns == null) {
			writer.writeInt(0);
		} else {
			writer.writeInt(patterns.size());
			for(Iterator i = patterns.iterator(); i.hasNext();) {
				String s = (String) i.next();
				// patterns without wildcards are treated as prefixes
				if(s.length() > 0 && !s.contains("*") && !s.contains("?")) {
					// For example "com.foo" goes out as "com.foo*", while "" and "com.*" are sent
					// unchanged.
					s += "*";
				}
				writer.writeUTF(s);
			}
		}
	}
}
