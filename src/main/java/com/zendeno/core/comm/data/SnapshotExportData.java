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

    /** The options and the session's snapshot info have no use yet. */
    public SnapshotExportData(AgentConnection agent, File target, SnapshotOptions options, Object snapshotInfo)
    {
        super(agent, target);
        this.target = target;
    }

    @Override
    public void readCustom(CustomDataInput in, int version) throws IOException
    {
        super.readCustom(in, version);
        // Cleared so readSnapshot sets file for this reply.
        file = null;
        readSnapshot(in);
        if (status == SnapshotStatus.ERROR_CRC) {
            // A file that fails the checksum is removed, so no corrupt snapshot is left on disk.
            file.delete();
        }
        if (status == SnapshotStatus.ERROR_OK) {
            try {
                // REPLACE_EXISTING overwrites a file already at the target the user chose.
                Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // From here on, file names the saved target.
                file = target;
            } catch (IOException e) {
                // the save fails, the connection goes on
                System.err.println("cannot save snapshot: " + e);
                file.delete();
                // A failed move is reported as a general error.
                status = SnapshotStatus.ERROR_GENERAL;
            }
        }
    }

    /** The target's folder, so that the move stays on its file system; the default one if it does not exist. */
    @Override
    protected File getTempDir()
    {
        // The absolute path gives a parent even for a bare name like "snap.dat", where
        // getParentFile alone returns null.
        File dir = target.getAbsoluteFile().getParentFile();
        return dir.isDirectory() ? dir : super.getTempDir();
    }
}
