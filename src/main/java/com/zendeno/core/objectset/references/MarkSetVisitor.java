/*
 * Adds each reached id to the entry's SET only when it belongs to set; the walker uses it for the
 * final path step, where results are limited.
 */
package com.zendeno.core.objectset.references;

import com.zendeno.core.classdump.EntryKind;
import com.zendeno.core.classdump.ReferenceEntry;
import com.zendeno.core.heap.ObjectSet;
import com.zendeno.core.heapquery.ObjectIdConsumer;

import java.io.IOException;

class MarkSetVisitor implements ObjectIdConsumer {
  final ObjectSet set;
  final ReferenceEntry entry;
  final ObjectGraphWalker walker;

  MarkSetVisitor(ObjectGraphWalker walker, ObjectSet set, ReferenceEntry entry) {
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
