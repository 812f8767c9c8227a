/*
 * Reads a snapshot response, then three recording details in fixed order: whether recording
 * completed, the recording time as an int, and an obsolete state decoded from an int code.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.comm.internal.AgentConnection;
import com.zendeno.core.model.ObsoleteState;

import java.io.File;
import java.io.IOException;

public class JFalconDataSet extends SnapshotResponse
{
	private boolean complete;
	private int recordingTime;
	private ObsoleteState obsoleteState;

	public JFalconDataSet(AgentConnection connection)
	{
		super(connection);
	}

	@Override
	public void readCustom(CustomDataInput in, int version) throws IOException 
	{
		super.readCustom(in, version);

		// readSnapshot must run before the trailing fields, because they follow the snapshot in
		// the stream.
		readSnapshot(in);

		complete = in.readBoolean();
		recordingTime = in.readInt();
		obsoleteState = ObsoleteState.fromCode(in.readInt());
	}

	/**
	 * Overrides the superclass choice of temporary directory with null.
	 */
	@Override
	protected File getTempDir()
	{
		return null;
	}

	public boolean isRecordingComplete()
	{
		return complete;
	}

	public int getRecordingTime()
	{
		return recordingTime;
	}

	public ObsoleteState getObsoleteState()
	{
		return obsoleteState;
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
		return "JFalconDataSet{" +
				"recordingTime=" + recordingTime +
				", obsoleteState=" + obsoleteState +
				'}' + " " +
				super.toString();
	}
}
