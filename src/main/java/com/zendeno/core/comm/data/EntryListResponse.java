/*
 * Reads a boolean-terminated list of ProfileEntry records after the base fields and keeps only the
 * valid ones. It is replayable and streamed.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.ProfileEntry;

import java.io.IOException;
import java.util.ArrayList;

public class EntryListResponse extends ProfilingData {

    private ArrayList entries = new ArrayList();

    public ArrayList getEntries() {
        return entries;
    }

    @Override
    public void readCustom(CustomDataInput instream, int protocolVersion) throws IOException {
        super.readCustom(instream, protocolVersion);
        // Each true flag comes before one entry and a false flag ends the list. Invalid entries
        // are still read in full, so the next flag is read at the right position.
        while (instream.readBoolean()) {
            ProfileEntry entry = new ProfileEntry();
            entry.readCustom(instream, protocolVersion);
            if (entry.isValid()) {
                entries.add(entry);
            }
        }
    }


    @Override
    public boolean isReplayable() {
        return true;
    }

    @Override
    public boolean isStreamed() {
        return true;
    }
}
