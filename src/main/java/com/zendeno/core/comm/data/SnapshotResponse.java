/*
 * Abstract base class for responses that deliver a snapshot file. readCustom reads only the
 * transfer mode. A subclass then calls readSnapshot, which either copies the streamed bytes into a
 * temp file under a checksum or takes a path sent by the agent, and sets status accordingly.
 * transferData copies data in 16 KiB chunks and reports progress to the agent connection.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.ChecksumOutputStream;
import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.comm.event.ProgressStage;
import com.zendeno.core.comm.internal.AgentConnection;

import java.io.DataInput;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class SnapshotResponse extends ProfilingData {

    private static final int BUFFER_SIZE = 1024 * 16;

    /**
     * Static, so one directory serves all instances; when it is null, File.createTempFile falls
     * back to the default temporary directory.
     */
    protected static File tempDir;

    private final AgentConnection agent;
    protected SnapshotStatus status;
    protected File file;
    protected int transferMode;

    public static void setTempDir(File tempDir) {
        SnapshotResponse.tempDir = tempDir;
    }

    protected SnapshotResponse(AgentConnection agent) {
        this.agent = agent;
        // The status starts as a general error and moves to ERROR_OK only at the end of a
        // successful readSnapshot.
        status = SnapshotStatus.ERROR_GENERAL;
    }

    protected SnapshotResponse(AgentConnection agent, File file) {
        this(agent);
        this.file = file;
    }

    public SnapshotStatus getStatus() {
        return status;
    }

    public File getFile() {
        return file;
    }

    public void readCustom(CustomDataInput in, int version) throws IOException {
        super.readCustom(in, version);
        transferMode = in.readInt();
    }

    protected File getTempDir() {
        return tempDir;
    }

    // the code read in readCustom tells whether the snapshot follows in the stream (1) or as a file path
    protected void readSnapshot(CustomDataInput in) throws IOException {
        // Mode 0x0a means there is no data. Mode 0 prints an error and leaves the status at the
        // general error.
        if (transferMode == 0x0a) {
            status = SnapshotStatus.ERROR_NO_DATA;
            return;
        }
        else if (transferMode == 0) {
            System.err.println("native library snapshot error");
            return ;
        }
        else if (transferMode == 1) {
            // data is sent to a ChecksumOutputStream
            long length = in.readLong();
            file = File.createTempFile("jpro", ".jps", getTempDir());
            ChecksumOutputStream cos = new ChecksumOutputStream(new FileOutputStream(file));
            try {
                transferData(length, in, cos, ProgressStage.TRANSFERRING_SNAPSHOT);
            } finally {
                // Closing in finally releases the file even when the transfer throws.
                cos.close();
            }
            // The sender's CRC follows the data and is compared with the local checksum cast to
            // int. On a mismatch, file stays set but the status becomes ERROR_CRC.
            int crc = in.readInt();
            if (crc != (int)cos.getChecksum()) {
                System.err.println("crc error: " + crc + ", local: " + cos.getChecksum());
                status = SnapshotStatus.ERROR_CRC;
                return;
            }
        }
        else {
            // Any other mode sends a path. A missing or unreadable file keeps the general error
            // status.
            String tempFile = in.readUTF();
            file = new File(tempFile);
            if (!file.exists() || !file.canRead()) {
                System.err.println("cannot read temp file");
                return ;
            }
        }
        status = SnapshotStatus.ERROR_OK;
    }

    protected void transferData(long size, DataInput in, OutputStream out, ProgressStage stage) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        long sizeLeft = size;
        // A size of zero skips the loop, so the percentage division is never reached.
        while (sizeLeft > 0) {
            // Each pass moves at most BUFFER_SIZE bytes, and readFully waits until all of them
            // have arrived. Progress is the share copied so far: for 40000 bytes the three passes
            // report 40, 81 and 100.
            int cur = (int)Math.min(sizeLeft, BUFFER_SIZE);
            in.readFully(buf, 0, cur);
            out.write(buf, 0, cur);
            sizeLeft -= cur;
            if (stage != null) {
                agent.setState(stage, (int)((size - sizeLeft) * 100 / size), getEventId(), null);
            }
        }
    }

}
