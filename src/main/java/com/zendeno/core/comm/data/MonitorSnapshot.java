/*
 * Keeps monitor records across successive reads. Each readCustom reads base records into records
 * and a second batch into newRecords. mergeRecords then swaps out the previous batch and sorts by
 * start time. When owner computation is on, it also walks every distinct timestamp to derive owner
 * records for waiting entries. collectInto hands out the results, and readFrom and writeTo restore
 * and store the state. clear and mergeRecords are synchronized on the instance.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.intern.Interner;
import com.zendeno.core.classdump.MonitorRecord;
import com.zendeno.core.util.collections.list.DefaultLongQueue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Accumulates monitor records across reads. mergedRecords holds merged records and pendingRecords holds
 * derived owner records. watermark is the latest timestamp at which no monitor had open blocking
 * entries.
 */
public class MonitorSnapshot extends RecordListResponse {

    private ArrayList newRecords;
    private ArrayList mergedRecords = new ArrayList();
    private ArrayList pendingRecords = new ArrayList();
    private long watermark = 0L;
    private boolean computeOwners;
    private int liveCount;
    private int deadCount;
    private long timestamp;
    /**
     * Read once from a system property when the class loads. When true, mergeRecords stops after
     * merging and leaves pendingRecords and watermark untouched.
     */
    private static boolean skipOwnerCalculation = Boolean.getBoolean("zendeno.dontCalculateMonitorOwners");

    public synchronized void clear() {
        mergedRecords.clear();
        pendingRecords.clear();
    }

    public ArrayList getMergedRecords() {
        return mergedRecords;
    }

    /**
     * Replaces merged and pending records with other's and copies watermark and timestamp.
     * computeOwners and the live and dead counts are not copied. The lists share the same record
     * objects.
     */
    public void copyFrom(MonitorSnapshot other) {
        clear();
        mergedRecords.addAll(other.mergedRecords);
        pendingRecords.addAll(other.pendingRecords);
        watermark = other.watermark;
        timestamp = other.timestamp;
    }

    public MonitorSnapshot setComputeOwners(boolean computeOwners) {
        this.computeOwners = computeOwners;
        return this;
    }

    @Override
    public void readCustom(CustomDataInput instream, int protocolVersion) throws IOException {
        super.readCustom(instream, protocolVersion);
        newRecords = new ArrayList();
        readRecords(instream, newRecords);
        // these records are marked so that the next merge replaces them
        for (Iterator iter = newRecords.iterator(); iter.hasNext();) {
            MonitorRecord record = (MonitorRecord) iter.next();
            // After the loop, timestamp holds the end time of the last new record. With no new
            // records it keeps its previous value.
            timestamp = record.getEndTime();
            record.setMarker(Integer.MAX_VALUE);
        }
        // The two counts follow the second record batch in the stream.
        liveCount = instream.readInt();
        deadCount = instream.readInt();
        mergeRecords();
    }

    /**
     * Removes the batch marked by the previous read, then appends this read's base records and new
     * batch. Each new batch therefore stays only until the next read replaces it. Unless the
     * property skips the rest, obsolete pending records are dropped and the list is sorted by
     * start time.
     */
    private synchronized void mergeRecords() {
        for (Iterator iter = mergedRecords.iterator(); iter.hasNext();) {
            MonitorRecord record = (MonitorRecord) iter.next();
            if (record.getMarker() == Integer.MAX_VALUE) {
                iter.remove();
            }
        }
        mergedRecords.addAll(records);
        mergedRecords.addAll(newRecords);
        if (skipOwnerCalculation) {
            return;
        }
        for (Iterator iter = pendingRecords.iterator(); iter.hasNext();) {
            MonitorRecord record = (MonitorRecord) iter.next();
            if (record.isObsolete()) {
                iter.remove();
            }
        }
        Collections.sort(mergedRecords, new TimestampComparator(this));
        if (computeOwners) {
            // A sorted set of every start time and every end time below Long.MAX_VALUE, with
            // duplicates collapsed.
            SortedSet set = new TreeSet();
            for (Iterator iter = mergedRecords.iterator(); iter.hasNext();) {
                MonitorRecord record = (MonitorRecord) iter.next();
                set.add(record.getStartTime());
                if (record.getEndTime() < Long.MAX_VALUE) {
                    set.add(record.getEndTime());
                }
            }
            // index walks the sorted mergedRecords once. Each record is handled at the first
            // timestamp not before its start.
            int index = 0;
            Map ownerRecords = new HashMap();
            MonitorRecord nextEntry = null;
            for (Iterator iter = set.iterator(); iter.hasNext();) {
                Long timestamp = (Long) iter.next();
                if (timestamp.longValue() < watermark) {
                    continue;
                }
                // Ends at a timestamp are processed before the starts at it, so an owner leaving
                // at t is never paired with an entry starting at t. If no monitor list remains
                // afterward, the watermark moves to t.
                if (advanceMonitorOwners(ownerRecords, timestamp.longValue())) {
                    watermark = timestamp.longValue();
                }
                while (true) {
                    nextEntry = mergedRecords.size() > index ? (MonitorRecord) mergedRecords.get(index) : null;
                    if (nextEntry != null && nextEntry.getStartTime() <= timestamp.longValue()) {
                        if (nextEntry.isBlocking()) {
                            LinkedList list = (LinkedList) ownerRecords.get(nextEntry.getMonitorId());
                            if (list == null) {
                                list = new LinkedList();
                                ownerRecords.put(nextEntry.getMonitorId(), list);
                            }
                            list.add(nextEntry);
                        }
                        ++index;
                    } else break;
                }
            }
        }
    }

    /**
     * For each monitor list, at most one entry ending exactly at timestamp is removed per call.
     * Each later-ending entry of that list gets a withOwner record in pendingRecords. Empty lists
     * are dropped, and the result is true only if the map is empty afterward. Example: ends 5, 9
     * and 5 with timestamp 5 give one pending record, for the entry ending at 9. Only the first
     * entry ending at 5 is removed.
     */
    private boolean advanceMonitorOwners(Map map, long timestamp) {
        boolean empty = true;
        for (Iterator iterator = map.values().iterator(); iterator.hasNext();) {
            LinkedList entries = (LinkedList) iterator.next();
            // find the first entry ending at this timestamp

            for (Iterator ownerIt = entries.iterator(); ownerIt.hasNext();) {
                MonitorRecord owner = (MonitorRecord) ownerIt.next();
                if (owner.getEndTime() == timestamp) {
                    // derive a pending record for every entry that ends later
                    for (Iterator waiterIt = entries.iterator(); waiterIt.hasNext();) {
                        MonitorRecord waiter = (MonitorRecord) waiterIt.next();
                        if (waiter.getEndTime() > timestamp) {
                            pendingRecords.add(waiter.withOwner(owner));
                        }
                    }
                    ownerIt.remove();
                    break;
                }
            }
            if (entries.isEmpty()) {
                iterator.remove();
            } else {
                empty = false;
            }
        }
        return empty;
    }

    public int getLiveCount() {
        return liveCount;
    }

    public int getDeadCount() {
        return deadCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Replay returns everything. Otherwise the current new batch (marker MAX_VALUE) and obsolete
     * pending records are left out.
     */
    public void collectInto(Collection collection, boolean isReplay) {
        if (isReplay) {
            collection.addAll(mergedRecords);
            collection.addAll(pendingRecords);
        } else {
            for (Iterator it = mergedRecords.iterator(); it.hasNext();) {
                MonitorRecord r = (MonitorRecord) it.next();
                if (r.getMarker() < Integer.MAX_VALUE) {
                    collection.add(r);
                }
            }
            for (Iterator it = pendingRecords.iterator(); it.hasNext();) {
                MonitorRecord r = (MonitorRecord) it.next();
                if (! r.isObsolete()) {
                    collection.add(r);
                }
            }
        }
    }

    /**
     * Appends without sorting. Only a later mergeRecords re-sorts them.
     */
    public void addAllRecords(ArrayList ownerRecords) {
        mergedRecords.addAll(ownerRecords);
    }

    public boolean hasRecords() {
        return !mergedRecords.isEmpty();
    }

    /**
     * Restores what writeTo stored, appending to the existing lists. Below protocol 37 only merged
     * records are present, so watermark becomes Long.MAX_VALUE. Later owner derivation then skips
     * every timestamp below it.
     */
    public void readFrom(DataInput instream, Interner intern, int protocolVersion) throws IOException {
        readRecordList(instream, intern, protocolVersion, mergedRecords);
        if (protocolVersion >= 37) {
            readRecordList(instream, intern, protocolVersion, pendingRecords);
            watermark = instream.readLong();
            timestamp = instream.readLong();
        } else {
            watermark = Long.MAX_VALUE;
        }
    }

    /**
     * Each call creates a fresh resolver and cache that are used by this list's records only.
     */
    private void readRecordList(DataInput instream, Interner intern, int protocolVersion, ArrayList toList) throws IOException {
        int count = instream.readInt();
        toList.ensureCapacity(count);
        DefaultLongQueue resolver = new DefaultLongQueue();
        HashMap cache = new HashMap();
        for (int i = 0; i < count; i++) {
            MonitorRecord record = new MonitorRecord();
            record.readFrom(instream, intern, resolver, cache, protocolVersion);
            toList.add(record);
        }
    }

    /**
     * Writes the fields in the order readFrom expects for protocol 37 and later.
     */
    public void writeTo(DataOutput outstream) throws IOException {
        writeRecordList(outstream, mergedRecords);
        writeRecordList(outstream, pendingRecords);
        outstream.writeLong(watermark);
        outstream.writeLong(timestamp);
    }

    private void writeRecordList(DataOutput outstream, ArrayList fromList) throws IOException {
        int count = fromList.size();
        outstream.writeInt(count);
        if (count > 0) {
            for (Iterator it = fromList.iterator(); it.hasNext();) {
                MonitorRecord record = (MonitorRecord) it.next();
                record.writeTo(outstream);
            }
        }
    }
}
