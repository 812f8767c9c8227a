/*
 * One numbered, named row that wraps heap set statistics, with a size that can be sorted on and
 * overridden.
 */
package com.zendeno.core.comm.data;

public class CollectionEntry
{
	/**
	 * Package-private so HeapDumpSetCollectionData can renumber entries in place; indices start at
	 * 1.
	 */
	int index;
	private String identifier;
	private HeapDumpSetData heapDumpSetData;
	private long size;

	CollectionEntry(int index, String identifier, HeapDumpSetData heapDumpSetData)
	{
		this.index = index;
		this.identifier = identifier;
		this.heapDumpSetData = heapDumpSetData;

		// With null data the size stays 0 until setSize is called. Otherwise it is instance size
		// plus array size, so 100 + 40 gives 140.
		if(heapDumpSetData != null)
		{
			size = heapDumpSetData.getTotalSize();
		}
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public int getIndex()
	{
		return index;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public HeapDumpSetData getData()
	{
		return heapDumpSetData;
	}

	@Override
	public String toString()
	{
		return "Entry{" +
				"identifier='" + identifier + '\'' +
				", heapDumpSetData=" + heapDumpSetData +
				'}';
	}
}
