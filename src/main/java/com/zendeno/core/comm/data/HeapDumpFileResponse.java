package com.zendeno.core.comm.data;

import com.zendeno.agent.util.ChecksumOutputStream;
import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.comm.internal.AgentConnection;
import com.zendeno.core.comm.event.ProgressStage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HeapDumpFileResponse extends SnapshotResponse
{
	public HeapDumpFileResponse(AgentConnection connection)
	{
		super(connection);
	}

	@Override
	public void readCustom(CustomDataInput in, int version) throws IOException
	{
		super.readCustom(in, version);

		// The transfer mode read by the superclass: 10 is no data, 0 is a native failure, 1 is an
		// inline dump.
		if(transferMode == 10)
		{
			status = SnapshotStatus.ERROR_NO_DATA;
			return;
		}
		else if(transferMode == 0)
		{
			// Status is left untouched here, so it keeps whatever value the superclass set.
			System.err.println("native library snapshot error");
			return;
		}

		// 1: the dump is sent inline, otherwise only the path of a readable file is sent
		if(transferMode == 1)
		{
			// The size is read first so transferData copies exactly that many bytes and the
			// following checksum int is still aligned.
			long dumpSize = in.readLong();
			file = File.createTempFile("jpro", ".hdp", tempDir);
			ChecksumOutputStream counterOut = new ChecksumOutputStream(new FileOutputStream(file));
			try
			{
				transferData(dumpSize, in, counterOut, ProgressStage.TRANSFERRING_HEAP_DUMP);
			}
			finally
			{
				// The stream must be closed before the checksum is compared so every byte has been
				// counted, and also when the transfer fails.
				counterOut.close();
			}

			int remoteCrc = in.readInt();
			// Only the low 32 bits of the local checksum are compared, because the agent sends an
			// int.
			if(remoteCrc != (int)counterOut.getChecksum())
			{
				System.err.println("crc error: " + remoteCrc + ", local: " + counterOut.getChecksum());
				status = SnapshotStatus.ERROR_CRC;
				return;
			}
		}
		else
		{
			String filename = in.readUTF();
			file = new File(filename);
			// Returning here leaves status unset instead of marking success.
			if(!file.exists() || !file.canRead())
			{
				System.err.println("cannot read temp file");
				return;
			}
		}

		// Reached only after an inline dump passed its checksum or a file path proved readable.
		status = SnapshotStatus.ERROR_OK;
	}

	@Override
	public boolean isReplayable()
	{
		return true;
	}

	@Override
	public boolean isStreamed()
	{
		return true;
	}

	@Override
	public boolean isPersistent()
	{
		return true;
	}
}
