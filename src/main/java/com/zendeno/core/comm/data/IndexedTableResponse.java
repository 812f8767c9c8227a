/*
 * Reads three flag-terminated sections in a fixed order. First come hotspots, stored by integer id
 * in a HistoryStore. Then come descriptor texts, written into descriptors looked up through the
 * AgentConnection. Last come HotspotInfo entries, each set as the parent of a hotspot already in
 * the table. The third section looks up ids filled by the first, so the loop order must match the
 * stream. Results are read back by id or as one collection.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.Hotspot;
import com.zendeno.core.classdump.HotspotInfo;
import com.zendeno.core.comm.internal.AgentConnection;
import com.zendeno.core.util.collections.map.HistoryStore;
import com.zendeno.core.util.collections.map.HistoryStoreImpl;

import java.io.IOException;
import java.util.Collection;

public class IndexedTableResponse extends ProfilingData {
    private HistoryStore table = new HistoryStoreImpl();
    /**
     * The connection is handed to each Hotspot as it reads, and it resolves descriptor ids.
     */
    private AgentConnection context;

    public IndexedTableResponse(AgentConnection context) {
        this.context = context;
    }

    @Override
    public void readCustom(CustomDataInput instream, int protocolVersion) throws IOException {
        super.readCustom(instream, protocolVersion);
        while (instream.readBoolean()) {
            Hotspot hotspot = new Hotspot();
            hotspot.readFrom(instream, context);
            table.put(hotspot.getId().intValue(), hotspot);
        }
        while (instream.readBoolean()) {
            int descriptorId = instream.readInt();
            String text = instream.readUTF();
            context.getDescriptor(descriptorId).setText(text);
        }
        while (instream.readBoolean()) {
            HotspotInfo entry = new HotspotInfo();
            entry.readCustom(instream, protocolVersion);
            Hotspot hotspot = (Hotspot) table.get(entry.getHotspotId().intValue());
            // Info entries whose hotspot id did not appear in the first section are read and then
            // discarded.
            if (hotspot != null) {
                hotspot.setParent(entry);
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

    public Hotspot getObjectAt(int id) {
        return (Hotspot) table.get(id);
    }

    public Collection getAllValues() {
        return table.values();
    }
}
