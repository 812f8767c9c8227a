/*
 * Orders collection entries with the largest size first. With sizes 10 and 30, compare returns
 * Long.compare(30, 10) = 1, so the 30 entry sorts ahead.
 */
package com.zendeno.core.comm.data;

import java.util.Comparator;

final class EntrySizeComparator implements Comparator
{
	public int compareEntries(CollectionEntry entry1, CollectionEntry entry2)
	{
		return Long.compare(entry2.getSize(), entry1.getSize());
	}

	public int compare(Object o, Object o1)
	{
		return compareEntries((CollectionEntry)o, (CollectionEntry)o1);
	}
}
