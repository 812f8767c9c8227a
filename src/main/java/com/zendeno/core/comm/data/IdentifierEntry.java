package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;

import java.io.IOException;

public class IdentifierEntry
{
	private int number;
	private String label;

	/**
	 * Reads a number followed by a label; order must match the agent.
	 */
	public IdentifierEntry(CustomDataInput in) throws IOException
	{
		this.number = in.readInt();
		this.label = in.readUTF();
	}

	public int getNumber()
	{
		return number;
	}

	public String getLabel()
	{
		return label;
	}
}
