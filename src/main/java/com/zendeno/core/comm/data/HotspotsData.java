/*
 * Reads a recording tree through the superclass, then tagged ids, a duration, and an index used to
 * normalise node times. shiftStartTimes later subtracts an offset from every payload through a
 * second visitor.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.comm.internal.AgentConnection;
import com.zendeno.core.model.RecordingTree;
import com.zendeno.core.classdump.TaggedId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HotspotsData extends FrameResponse
{
	private List entries;
	private long duration;

	public HotspotsData(AgentConnection connection)
	{
		super(connection);
	}

	/**
	 * The frame must be a RecordingTree, or the cast throws ClassCastException.
	 */
	public RecordingTree getRecording()
	{
		return (RecordingTree)getFrame();
	}

	@Override
	protected boolean hasDuration()
	{
		return true;
	}

	public long getDuration()
	{
		return duration;
	}

	@Override
	public void readCustom(CustomDataInput in, int version) throws IOException
	{
		super.readCustom(in, version);

		int entryCount = in.readInt();
		// With a count of 0, entries stays null rather than empty, so callers of getEntries must
		// check for null.
		if(entryCount > 0)
		{
			entries = new ArrayList(entryCount);
			for(int i = 0; i < entryCount; i++)
			{
				TaggedId taggedId = new TaggedId();
				taggedId.readCustom(in, version);
				entries.add(taggedId);
			}
		}

		duration = in.readCompactLong();

		// The index is always consumed from the stream, even when the normalising pass is skipped.
		int index = in.readInt();

		if(!AgentConnection.omitSanitize)
		{
			getRecording().accept(new SetStartOffsetVisitor(this, index));
		}
	}

	public List getEntries()
	{
		return entries;
	}

	public void shiftStartTimes(long offset)
	{
		getRecording().accept(new SubtractVmStartTimeVisitor(this,
				offset));
	}
}
