package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.comm.internal.AgentConnection;
import com.zendeno.core.snapshot.SnapshotOptions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The snapshot the agent sends for SAVE_SNAPSHOT, saved to the file the user chose. The body is the
 * one of {@link SnapshotResponse#readSnapshot}: inline with a checksum, or a path on a shared file system.
 */
public class SnapshotExportData extends SnapshotResponse
{
    private final File target;
    private final SnapshotOptions options;
    private final Object snapshotInfo;

    public SnapshotExportData(AgentConnection agent, File target, SnapshotOptions options, Object snapshotInfo)
    {
        super(agent, target);
        this.target = target;
        this.options = options;
        this.snapshotInfo = snapshotInfo;
    }

    public SnapshotOptions getOptions()
    {
        return options;
    }

    public Object getSnapshotInfo()
    {
        return snapshotInfo;
    }

    @Override
    public void readCustom(CustomDataInput in, int version) throws IOException
    {
        super.readCustom(in, version);
        file = null;
        readSnapshot(in);
        if (status == SnapshotStatus.ERROR_OK && !file.equals(target)) {
            Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            file = target;
        }
    }

    @Override
    protected File getTempDir()
    {
        return target.getAbsoluteFile().getParentFile();
    }

    @Override
    public boolean isStreamed()
    {
        return false;
    }

    @Override
    public boolean isReplayable()
    {
        return false;
    }
}
