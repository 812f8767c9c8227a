/*
 * Keeps method records read from the stream by id, in read order, and with a derived
 * ExecutionSiteDescriptor wherever fromContext returns one. applyFilters resolves record owners
 * against a ClassTreeModel's class table and then empties the read-order list. getEffectiveMap
 * returns the override map once one is set and otherwise the records by id.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.core.classdump.ExecutionSiteDescriptor;
import com.zendeno.core.classdump.MethodInfo;
import com.zendeno.core.util.collections.map.ObjectIndex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ObjectRegistry implements CustomSerializable, RegistryView {
    private Map objectsById;
    private Map overrides;
    /**
     * Records read since the last applyFilters, in stream order.
     */
    private List insertionOrder;
    private Map derivedById;

    public ObjectRegistry() {
        insertionOrder = new ArrayList();
        derivedById = new HashMap();
        objectsById = new HashMap();
    }

    public Map getObjectsById() {
        return objectsById;
    }

    public Map getDerivedById() {
        return derivedById;
    }

    public Map getEffectiveMap() {
        return overrides != null ? overrides : objectsById;
    }

    public void setOverrides(Map modified) {
        this.overrides = modified;
    }

    /**
     * Reading adds to the existing maps. A repeated id replaces the earlier map entry, but both
     * records stay in insertionOrder.
     */
    public void readCustom(CustomDataInput instream, int protocolVersion) throws IOException {
        while (instream.readByte() == 1) {
            MethodInfo info = new MethodInfo();
            info.readCustom(instream, protocolVersion);
            Long id = info.getId();
            objectsById.put(id, info);
            ExecutionSiteDescriptor descriptor = ExecutionSiteDescriptor.fromContext(info);
            if (descriptor != null) {
                derivedById.put(id, descriptor);
            }
            insertionOrder.add(info);
        }
    }

    public void writeCustom(CustomDataOutput outstream, int protocolVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void applyFilters(ClassTreeModel model) {
        ObjectIndex table = model.getClassTable();
        Collection loadedIds = model.getLoadedIds();
        // With no loaded ids, only records read since the last call are resolved. Otherwise every
        // record by id is resolved again and the model's loaded ids are cleared.
        if (loadedIds.size() == 0) {
            for (Iterator iter = insertionOrder.iterator(); iter.hasNext();) {
                MethodInfo info = (MethodInfo) iter.next();
                info.resolveOwner(table);
            }
        } else {
            for (Iterator iter = objectsById.values().iterator(); iter.hasNext();) {
                MethodInfo info = (MethodInfo) iter.next();
                info.resolveOwner(table);
            }
            loadedIds.clear();
        }
        insertionOrder.clear();
    }
}
