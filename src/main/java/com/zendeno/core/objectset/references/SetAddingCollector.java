package com.zendeno.core.objectset.references;

import com.zendeno.core.classdump.EntryKind;
import com.zendeno.core.classdump.ReferenceEntry;
import com.zendeno.core.classdump.ReferenceLocator;
import com.zendeno.core.heap.ObjectRecord;
import com.zendeno.core.heapdump.HeapReader;

/**
 * Adds the referencing holder to the entry's SET; the locator itself is not used.
 */
class SetAddingCollector extends SetCollector {

  public SetAddingCollector(HeapReader heap) {
    super(heap);
  }

  @Override
  protected void collect(ReferenceLocator key, ReferenceEntry entry, ObjectRecord holder) {
    entry.add(EntryKind.SET, holder);
  }
}
