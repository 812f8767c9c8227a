/*
 * Orders ProfilePayload entries by description text, then by type, so that each
 * description-and-type pair keys one entry in the TreeMap that PayloadNode builds when merging.
 */
package com.zendeno.core.classdump;

import java.util.Comparator;

class PayloadComparator implements Comparator {
	final PayloadNode owner;

	PayloadComparator(PayloadNode owner) {
		this.owner = owner;
	}

	public int compareEntries(ProfilePayload p1, ProfilePayload p2) {
		int res = p1.getDescription().compareTo(p2.getDescription());
		if (res != 0) {
			return res;
		}
		return p1.getType() - p2.getType();
	}

	public int compare(Object o1, Object o2) {
		return compareEntries((ProfilePayload) o1, (ProfilePayload) o2);
	}

}
