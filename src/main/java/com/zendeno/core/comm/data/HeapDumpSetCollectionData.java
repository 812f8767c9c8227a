/*
 * Builds a list of numbered heap set entries, together with column labels, a size-visibility
 * switch, a capped marker and a message for an empty result. addEntry appends entries and numbers
 * them from 1 in insertion order. setGroupLabel and configure renumber the whole list by position,
 * so indices match any new order, for example after sorting with ENTRY_COMPARATOR.
 */
package com.zendeno.core.comm.data;

import com.zendeno.core.heap.ObjectSet;

import java.util.ArrayList;
import java.util.Comparator;

public class HeapDumpSetCollectionData extends ProfilingData
{
	public static final Comparator ENTRY_COMPARATOR = new EntrySizeComparator();

	public static final int MAX_ENTRIES = 500;

	private String emptyMessage;
	private boolean capped;
	private boolean grouped;
	private ArrayList entries = new ArrayList();
	private String groupLabel = "Groups";
	private String sizeLabel = "Shallow Size";
	private boolean sizeVisible = true;

	public HeapDumpSetCollectionData(boolean grouped)
	{
		this.grouped = grouped;
	}

	public HeapDumpSetCollectionData()
	{
	}

	public HeapDumpSetCollectionData(String emptyMessage)
	{
		this.emptyMessage = emptyMessage;
	}

	public boolean isGrouped()
	{
		return grouped;
	}

	public String getGroupLabel()
	{
		return groupLabel;
	}

	public String getSizeLabel()
	{
		return sizeLabel;
	}

	public boolean isSizeVisible()
	{
		return sizeVisible;
	}

	/**
	 * Sets the size label and visibility first, then delegates to setGroupLabel. Each configure
	 * call therefore also renumbers the entries, and it returns this for chaining.
	 */
	public HeapDumpSetCollectionData configure(String groupLabel, String sizeLabel, boolean sizeVisible)
	{
		this.sizeLabel = sizeLabel;
		this.sizeVisible = sizeVisible;
		return setGroupLabel(groupLabel);
	}

	public HeapDumpSetCollectionData setGroupLabel(String groupLabel)
	{
		this.groupLabel = groupLabel;
		renumberEntries();
		return this;
	}

	public String getEmptyMessage()
	{
		return emptyMessage;
	}

	public void setEmptyMessage(String emptyMessage)
	{
		this.emptyMessage = emptyMessage;
	}

	public CollectionEntry addEntry(String identifier, ObjectSet heapNode)
	{
		// The index is taken before the add, so the first entry gets 1 and the third gets 3.
		CollectionEntry entry = new CollectionEntry(entries.size() + 1, identifier, new HeapDumpSetData(heapNode));
		entries.add(entry);
		return entry;
	}

	public ArrayList getEntries()
	{
		return entries;
	}

	@Override
	public boolean isReplayable()
	{
		return false;
	}

	@Override
	public boolean isStreamed()
	{
		return false;
	}

	@Override
	public String toString()
	{
		return "HeapDumpSetCollectionData{" +
				"entries=" + entries +
				", emptyMessage='" + emptyMessage + '\'' +
				", capped=" + capped +
				'}';
	}

	public void setCapped(boolean capped)
	{
		this.capped = capped;
	}

	public boolean isCapped()
	{
		return capped;
	}

	/**
	 * Stores the given list itself; its indices are not touched until the next renumbering.
	 */
	public void setEntries(ArrayList entries)
	{
		this.entries = entries;
	}

	/**
	 * Example: entries sorted to sizes 20, 5, 3 receive indices 1, 2, 3 in that order.
	 */
	private void renumberEntries()
	{
		for(int i = 0; i < entries.size(); i++)
		{
			((CollectionEntry)entries.get(i)).index = i + 1;
		}
	}
}
