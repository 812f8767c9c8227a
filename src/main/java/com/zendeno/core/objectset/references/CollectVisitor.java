package com.zendeno.core.objectset.references;

import com.zendeno.core.objectset.HeapNode;
import com.zendeno.core.objectset.heapquery.IdCallback;

import java.io.IOException;

/**
 * Last path step of buildIncomingSet. An id is recorded in target only when filter contains it.
 */
class CollectVisitor implements IdCallback {

  final HeapNode filter;
  final HeapNode target;
  final ObjectGraphWalker walker;

  CollectVisitor(ObjectGraphWalker walker, HeapNode filter, HeapNode target) {
    this.walker = walker;
    this.filter = filter;
    this.target = target;
  }


  public void accept(long id) throws IOException {
    if (filter.contains(id)) {
      target.addRecord(walker.source.getVisit((int) id), (int) id);
    }
  }
}
