/*
 * Adds every reached id to the entry's SET without filtering; used for the intermediate path
 * steps.
 */
package com.zendeno.core.objectset.references;

import com.zendeno.core.classdump.EntryKind;
import com.zendeno.core.classdump.ReferenceEntry;
import com.zendeno.core.heapquery.ObjectIdConsumer;

import java.io.IOException;

class MarkVisitor implements ObjectIdConsumer {
  final ReferenceEntry entry;
  final ObjectGraphWalker walker;

  MarkVisitor(ObjectGraphWalker walker, ReferenceEntry entry) {
    this.walker = walker;
    this.entry = entry;
  }

  public void accept(long id) throws IOException {
    entry.add(EntryKind.SET, id, walker.source);
  }
}
