/*
 * Reads two byte-flagged sections. The first holds reference records, kept only when their size or
 * count is nonzero. The second holds call tree nodes keyed by id. Each kept reference is then
 * attached as an edge to the node for its from id, and to the node for its to id when that
 * differs. Nodes are created for ids that were not sent. Finally, nodes with zero total and zero
 * calls are removed.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.CallTreeNode;
import com.zendeno.core.classdump.ReferenceRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ObjectListResponse extends ProfilingData {
    private Collection items;
    private Map itemsById;

    public Collection getItems() {
        return items;
    }

    public Map getItemsById() {
        return itemsById;
    }

    @Override
    public void readCustom(CustomDataInput instream, int protocolVersion) throws IOException {
        super.readCustom(instream, protocolVersion);
        items = new ArrayList();
        itemsById = new HashMap();
        // A flag byte of 1 continues a section. Any other value ends it.
        while (instream.readByte() == 1) {
            ReferenceRecord entry = new ReferenceRecord();
            entry.readCustom(instream, protocolVersion);
            if (entry.getSize() != 0 || entry.getCount() != 0) {
                items.add(entry);
            }
        }
        while (instream.readByte() == 1) {
            CallTreeNode record = new CallTreeNode();
            record.readCustom(instream, protocolVersion);
            itemsById.put(record.getId(), record);
        }
        for (Iterator iter = items.iterator(); iter.hasNext();) {
            ReferenceRecord entry = (ReferenceRecord) iter.next();
            addEdge(entry.getFromId(), entry);
            // A self-reference is attached once, not twice, to its node.
            if (!entry.getToId().equals(entry.getFromId())) {
                addEdge(entry.getToId(), entry);
            }
        }
        // Pruning runs after the edges are attached, so it also covers nodes that addEdge created.
        Iterator iter = itemsById.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (((CallTreeNode) entry.getValue()).getTotal() == 0 && ((CallTreeNode) entry.getValue()).getCalls() == 0) {
                iter.remove();
            }
        }
    }

    private void addEdge(Long id, ReferenceRecord entry) {
        CallTreeNode record = (CallTreeNode) itemsById.get(id);
        if (record == null) {
            record = new CallTreeNode(id);
            itemsById.put(id, record);
        }
        record.addEdge(entry);
    }


    @Override
    public boolean isStreamed() {
        return true;
    }


    @Override
    public boolean isReplayable() {
        return true;
    }

}
