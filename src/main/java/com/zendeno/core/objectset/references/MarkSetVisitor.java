package com.zendeno.core.objectset.references;

import com.zendeno.core.classdump.EntryKind;
import com.zendeno.core.classdump.ReferenceEntry;
import com.zendeno.core.objectset.HeapNode;
import com.zendeno.core.objectset.heapquery.IdCallback;

import java.io.IOException;

/**
 * Last path step in buildReferenceResponse. An id is added to the entry only if the limit set
 * contains it; other ids are dropped.
 */
class MarkSetVisitor implements IdCallback {
  final HeapNode set;
  final ReferenceEntry entry;
  final ObjectGraphWalker walker;

  MarkSetVisitor(ObjectGraphWalker walker, HeapNode set, ReferenceEntry entry) {
    this.walker = walker;
    this.set = set;
    this.entry = entry;
  }

  public void accept(long id) throws IOException {
    if (set.contains(id)) {
      entry.add(EntryKind.SET, id, walker.source);
    }
  }
}
