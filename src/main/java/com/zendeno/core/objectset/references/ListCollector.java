package com.zendeno.core.objectset.references;

import com.zendeno.core.classdump.EntryKind;
import com.zendeno.core.classdump.ReferenceEntry;
import com.zendeno.core.classdump.ReferenceLocator;
import com.zendeno.core.heap.ObjectRecord;
import com.zendeno.core.heapdump.HeapReader;

import java.io.IOException;

/**
 * Collector of the unsorted incoming references. With a path the holder's index goes to the entry's
 * ids, where the path steps start from; without one the holder itself is added.
 */
class ListCollector extends SetCollector {

  private final boolean withPath;

  ListCollector(HeapReader source, boolean withPath) {
    super(source);
    this.withPath = withPath;
  }

  @Override
  protected void collect(ReferenceLocator key, ReferenceEntry entry, ObjectRecord holder) throws IOException {
    // With a path, only the holder's index is stored, as the start of the path steps. Otherwise
    // the holder record itself is stored.
    if (withPath) {
      entry.add(EntryKind.SET, holder.getIndex(), heap);
    } else {
      entry.add(EntryKind.SET, holder);
    }
  }
}
